package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.net.MalyaarApi
import com.raldavia.malyaar.net.Pack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private suspend fun createPayment(
    state: AppState, pack: Pack, method: String,
    busy: MutableState<Boolean>,
    activePayment: MutableState<MalyaarApi.MyPayment?>,
    pickedImage: MutableState<PickedImage?>,
    reference: MutableState<String>,
    senderNumber: MutableState<String>,
    message: MutableState<String>,
    myPayments: MutableState<List<MalyaarApi.MyPayment>>,
    myReceipts: MutableState<List<MalyaarApi.PaymentReceipt>>,
) {
    val result = state.api.createSubscriptionPayment(pack.plan, pack.months, method)
    // State is written on the main thread, and busy is cleared before the branch so both success
    // and failure re-enable the UI.
    withContext(Dispatchers.Main) {
        busy.value = false
        when (result) {
            is ApiResult.Ok -> {
                val p = result.value.optJSONObject("payment")
                // Without a payment object the active payment stays unchanged, but the form below
                // is still reset.
                if (p != null) {
                    activePayment.value = MalyaarApi.MyPayment(
                        paymentId = p.optLong("payment_id", -1L),
                        plan = p.optString("plan", pack.plan),
                        months = p.optInt("months", pack.months),
                        amountAfn = p.optLong("amount_afn", pack.priceAfn),
                        method = method,
                        status = p.optString("status", "pending"),
                        statusFa = p.optString("status_fa", "در انتظار"),
                        reference = p.optString("reference", ""),
                        rejectReason = p.optString("reject_reason", ""),
                        createdAt = p.optString("created_at", ""),
                        false,
                    )
                }
                pickedImage.value = null
                reference.value = ""
                senderNumber.value = ""
                // The default text is used both when message_fa is absent and when the server
                // sends an empty string.
                message.value = result.value.optString(
                    "message_fa",
                    "پول را بفرستید، اسکرین‌شات رسید را بفرستید، تا ۲۴ ساعت صبر کنید تا تایید شود."
                ).ifEmpty { "پول را بفرستید، اسکرین‌شات رسید را بفرستید، تا ۲۴ ساعت صبر کنید تا تایید شود." }
                // After successful create, nudge the user to attach a receipt
                if (method != "cash") {
                    message.value = (message.value ?: "") + "\nحالا اسکرین‌شات رسید را پایین بفرست."
                }
                // Inside withContext this launch is a child coroutine, so createPayment returns
                // only after the lists have reloaded.
                refreshLists(state, myPayments, activePayment, myReceipts)
            }
            is ApiResult.Fail -> message.value = result.messageFa
        }
    }
}

private fun CoroutineScope.refreshLists(
    state: AppState,
    myPayments: MutableState<List<MalyaarApi.MyPayment>>,
    activePayment: MutableState<MalyaarApi.MyPayment?>,
    myReceipts: MutableState<List<MalyaarApi.PaymentReceipt>>,
) {
    launch(Dispatchers.IO) {
        loadLists(state, myPayments, activePayment, myReceipts)
    }
}

private suspend fun loadLists(
    state: AppState,
    myPayments: MutableState<List<MalyaarApi.MyPayment>>,
    activePayment: MutableState<MalyaarApi.MyPayment?>,
    myReceipts: MutableState<List<MalyaarApi.PaymentReceipt>>,
) {
    // A failed fetch becomes null, which keeps the previously shown list rather than clearing it.
    val payments = state.api.listMyPayments().let { if (it is ApiResult.Ok) it.value else null }
    val receipts = state.api.listMyReceipts().let { if (it is ApiResult.Ok) it.value else null }
    withContext(Dispatchers.Main) {
        if (payments != null) {
            myPayments.value = payments
            // Replace the active payment with its refreshed copy while it is still pending.
            val active = payments.firstOrNull { it.status == "pending" && activePayment.value?.paymentId == it.paymentId }
            // A payment that is no longer pending keeps its earlier local copy as the active
            // payment.
            if (active != null) activePayment.value = active
        }
        if (receipts != null) myReceipts.value = receipts
    }
}
