package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.net.MalyaarApi

internal fun handleSubmitOtpResult(
    result: ApiResult<MalyaarApi.VerifyOut>,
    busy: MutableState<Boolean>,
    pendingOtpOk: MutableState<MalyaarApi.VerifyOut?>,
    otpSuccess: MutableState<Boolean>,
    error: MutableState<String>,
    otpShakeKey: MutableState<Int>,
    otpError: MutableState<Boolean>,
) {
    busy.value = false
    when (result) {
        is ApiResult.Ok -> {
            // Stored before otpSuccess is set, so the value is already there once success is seen.
            pendingOtpOk.value = result.value
            otpSuccess.value = true
        }
        is ApiResult.Fail -> {
            error.value = result.messageFa
            // Incremented so each failure gives a new value, even when otpError is already true.
            otpShakeKey.value++
            otpError.value = true
        }
    }
}
