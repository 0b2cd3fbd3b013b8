package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState

import com.raldavia.malyaar.data.NasyaEntry
import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.util.DariNumbers

private class PaymentReceipt(
    private val amount: Long?,
    private val payBusy: MutableState<Boolean>,
    private val payText: MutableState<String>,
    private val message: MutableState<String?>,
    private val state: AppState,
    private val shop: Shop,
    private val customerId: Long,
    private val entries: MutableState<List<NasyaEntry>>,
) {
    /**
     * amount must be non-null when run is called, since !! throws otherwise. Clears busy and the
     * input, shows the confirmation, then reloads entries.
     */
    fun run() {
        payBusy.value = false
        payText.value = ""
        message.value = "رسید شد — ${DariNumbers.money(amount!!)} افغانی."
        reloadEntries(state, shop, customerId, entries)
    }
}
