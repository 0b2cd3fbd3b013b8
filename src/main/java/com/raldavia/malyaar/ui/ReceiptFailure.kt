package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.net.ApiResult

internal class ReceiptFailure(
    private val result: ApiResult<ByteArray>,
    private val receiptBusy: MutableState<Boolean>,
    private val pendingMessage: MutableState<String>,
) {
    operator fun invoke() {
        receiptBusy.value = false
        // Valid only for a Fail result; any other ApiResult throws ClassCastException at this
        // cast.
        pendingMessage.value = (result as ApiResult.Fail).messageFa
    }
}
