package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.net.ApiResult

internal fun handleSendEmailCodeResult(
    result: ApiResult<String>,
    busy: MutableState<Boolean>,
    step: MutableState<Int>,
    error: MutableState<String>,
) {
    // Cleared before branching so both outcomes end busy; failure leaves step unchanged.
    busy.value = false
    when (result) {
        is ApiResult.Ok -> step.value = 2
        is ApiResult.Fail -> error.value = result.messageFa
    }
}
