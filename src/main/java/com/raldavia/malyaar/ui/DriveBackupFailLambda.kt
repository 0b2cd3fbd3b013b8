package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState

import com.raldavia.malyaar.net.ApiResult

import org.json.JSONObject

internal fun driveBackupFail(
    result: ApiResult<JSONObject>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
) {
    busy.value = false
    // Only call with Fail; drive_not_connected gets fixed text, while other codes show the
    // server's message.
    message.value = if ((result as ApiResult.Fail).code == "drive_not_connected") {
        "گوگل وصل نیست — اول حساب گوگلت را وصل کن."
    } else {
        result.messageFa
    }
}
