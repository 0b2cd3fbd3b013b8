package com.raldavia.malyaar.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.raldavia.malyaar.data.NasyaEntry
import com.raldavia.malyaar.data.NasyaLine
import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.util.DariNumbers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Payment card: amount field plus a button that records the payment offline.
 */
@Composable
internal fun ColumnScope.PayCardContent(
    state: AppState,
    shop: Shop,
    customerId: Long,
    balance: Long,
    payText: MutableState<String>,
    payBusy: MutableState<Boolean>,
    message: MutableState<String>,
    entries: MutableState<List<NasyaEntry>>
) {
        // Only digits are kept, at most nine of them.
        BigTextField(payText.value, { payText.value = it.filter { c -> c.isDigit() }.take(9) },
            "چقدر رسید؟ (افغانی)", numeric = true)
        Spacer(Modifier.height(8.dp))
        BigOutlineButton("رسید کن", {
            val v = DariNumbers.parseAmount(payText.value)
            // Unparseable text or zero gets the error message instead of being recorded.
            if (v != null && v > 0) {
                // A tap while a payment is still pending is ignored, so one amount is not recorded
                // twice.
                if (!payBusy.value) {
                    payBusy.value = true
                    state.scope.launch(Dispatchers.IO) {
                        // The balance after payment is the balance minus the amount: 500 owed and
                        // 200 paid leaves 300.
                        state.sync.recordNasyaOffline(shop.id, state.serverShopId, customerId, "رسید", listOf(NasyaLine("رسید نقدی", 1.0, v)), v, balance - v, null, v)
                        // Compose state is updated back on the main thread.
                        withContext(Dispatchers.Main) {
                            recordPaymentCompletion(v, payBusy, payText, message, state, shop, customerId, entries)
                        }
                    }
                }
            } else {
                message.value = "مبلغ درست نیست."
            }
        }, enabled = !state.readOnly, busy = payBusy.value)
}
