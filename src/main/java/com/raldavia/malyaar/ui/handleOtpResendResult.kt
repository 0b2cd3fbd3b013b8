package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState

import com.raldavia.malyaar.net.ApiResult

internal fun handleOtpResendResult(
    r: ApiResult<String>,
    busy: MutableState<Boolean>,
    otpResendKey: MutableState<Int>,
    error: MutableState<String>
) {
    // The busy flag clears on both outcomes, so the user can retry.
    busy.value = false
    error.value = when (r) {
        is ApiResult.Ok -> {
            // Only a successful resend changes the key; on success the error field holds a
            // confirmation, not an error.
            otpResendKey.value++
            "کد تازه فرستاده شد."
        }
        is ApiResult.Fail -> r.messageFa
    }
}
