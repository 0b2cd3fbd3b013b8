package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState

import com.raldavia.malyaar.net.ApiResult

internal fun driveOauthFail(
    result: ApiResult<String>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
) {
    busy.value = false
    // Only call with Fail; drive_not_configured gets fixed text, while other codes show the
    // server's message.
    message.value = if ((result as ApiResult.Fail).code == "drive_not_configured") {
        "وصل کردن گوگل به‌زودی فعال می‌شود — آغا دارد کلید گوگل را می‌گیرد."
    } else {
        result.messageFa
    }
}
