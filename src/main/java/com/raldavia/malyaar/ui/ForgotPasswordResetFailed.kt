package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState

import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.net.MalyaarApi

internal fun MutableState<Boolean>.forgotPasswordResetFailed(
    r: ApiResult<MalyaarApi.PasswordResetOut>,
    err: MutableState<String?>
) {
    value = false
    // Call only with a Fail result; an Ok result would throw on this cast.
    err.value = (r as ApiResult.Fail).messageFa
}
