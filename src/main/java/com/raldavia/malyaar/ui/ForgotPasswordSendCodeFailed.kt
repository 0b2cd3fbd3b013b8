package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState

import com.raldavia.malyaar.net.ApiResult

internal fun MutableState<Boolean>.forgotPasswordSendCodeFailed(
    res: ApiResult<String>,
    err: MutableState<String?>
) {
    value = false
    // Call only with a Fail result; an Ok result would throw on this cast.
    err.value = (res as ApiResult.Fail).messageFa
}
