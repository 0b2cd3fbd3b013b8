package com.raldavia.malyaar.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.raldavia.malyaar.net.ApiResult

internal fun driveOauthOk(
    result: ApiResult<String>,
    context: Context,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
) {
    busy.value = false
    // Only call with Ok; a Fail makes this cast throw.
    val url = (result as ApiResult.Ok).value
    if (url.isEmpty()) {
        message.value = "گوگل جواب درست نداد — دوباره بگو."
    } else {
        message.value = "گوگل باز شد — اجازه بده، بعد برگرد و «تازه کن» را بزن."
        // The hint above is replaced if no activity can open the link.
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)),
            )
        } catch (_: Exception) {
            message.value = "مرورگر باز نشد — دوباره بگو."
        }
    }
}
