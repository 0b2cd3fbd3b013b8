package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.net.MalyaarApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Confirms a pack for the target phone and publishes the outcome on the main thread. */
internal suspend fun confirmPack(
    state: AppState,
    targetPhone: String,
    packId: String,
    busy: MutableState<Boolean>,
    confirmResult: MutableState<MalyaarApi.ConfirmOut?>,
    error: MutableState<String?>,
) {
    val r = state.api.confirmPack(targetPhone, packId)
    withContext(Dispatchers.Main) {
        // Cleared before checking the outcome, so a failure also unlocks the UI.
        busy.value = false
        when (r) {
            is ApiResult.Ok -> confirmResult.value = r.value
            is ApiResult.Fail -> error.value = r.messageFa
        }
    }
}

/** Approves (through its first receipt, if any) or rejects a pending payment, then reloads the list. */
internal suspend fun decidePending(
    payment: MalyaarApi.PendingPayment,
    approve: Boolean,
    state: AppState,
    reason: String,
    busy: MutableState<Boolean>,
    pendingMessage: MutableState<String?>,
    selectedPending: MutableState<MalyaarApi.PendingPayment?>,
    receiptBytes: MutableState<ByteArray?>,
    pending: MutableState<List<MalyaarApi.PendingPayment>>,
    pendingError: MutableState<String?>,
) {
    // Only the first receipt is confirmed. A payment with no receipts is confirmed directly, so
    // approval never needs one.
    val receipt = payment.receipts.firstOrNull()
    val result = if (approve) {
        if (receipt != null) state.api.adminConfirmReceipt(payment.paymentId, receipt.receiptId)
        else state.api.adminConfirmPayment(payment.paymentId)
    } else {
        // The reason is sent only when rejecting.
        state.api.adminRejectPayment(payment.paymentId, reason)
    }
    withContext(Dispatchers.Main) {
        busy.value = false
        when (result) {
            is ApiResult.Ok -> {
                pendingMessage.value =
                    if (approve) "تایید شد — اشتراک دکان‌دار فعال شد." else "رد شد — دکان‌دار دلیل را می‌بیند."
                // Selection and receipt are cleared only on success. On failure they stay, so the
                // same payment can be retried.
                selectedPending.value = null
                receiptBytes.value = null
                loadPending(state, pending, pendingError)
            }
            is ApiResult.Fail -> pendingMessage.value = result.messageFa
        }
    }
}

/**
 * A successful load also clears any earlier load error.
 */
internal fun ApiResult.Ok<List<MalyaarApi.PendingPayment>>.loadPendingOk(
    pending: MutableState<List<MalyaarApi.PendingPayment>>,
    pendingError: MutableState<String?>,
) { pending.value = value; pendingError.value = null }

/**
 * The previous list is kept. Only the error text changes, so a failed reload does not empty the
 * screen.
 */
internal fun ApiResult.Fail<List<MalyaarApi.PendingPayment>>.loadPendingFail(
    pendingError: MutableState<String?>,
) { pendingError.value = messageFa }

internal fun ApiResult.Ok<ByteArray>.applyReceipt(
    receiptBytes: MutableState<ByteArray?>,
    receiptBusy: MutableState<Boolean>,
) {
    receiptBytes.value = value
    receiptBusy.value = false
}
