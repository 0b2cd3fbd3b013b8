package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState

import com.raldavia.malyaar.net.ApiResult

import org.json.JSONObject

internal fun driveBackupOk(
    result: ApiResult<JSONObject>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
) {
    busy.value = false
    // optString gives an empty string for a missing key, so the fixed text covers that case.
    message.value = (result as ApiResult.Ok).value.optString("message_fa")
        .ifEmpty { "پشتیبان در Drive خودت ذخیره شد." }
}
