package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.net.MalyaarApi

internal fun handleResendCodeFailure(
    result: ApiResult<MalyaarApi.PasswordLoginResult>,
    resendBusy: MutableState<Boolean>,
    error: MutableState<String>
) {
    resendBusy.value = false
    // Expects a Fail result; the server's messageFa is shown unchanged.
    error.value = (result as ApiResult.Fail).messageFa
}
