package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState

import com.raldavia.malyaar.data.NasyaEntry
import com.raldavia.malyaar.data.NasyaLine
import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.util.DariNumbers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun recordForgiveness(
    state: AppState,
    shop: Shop,
    customerId: Long,
    amount: Long,
    balance: Long,
    forgiveBusy: MutableState<Boolean>,
    forgiveText: MutableState<String>,
    message: MutableState<String>,
    entries: MutableState<List<NasyaEntry>>
) {
    // The entry is written before the form resets and the list reloads.
    withContext(Dispatchers.IO) {
        // Forgiving 250 of 1000 owed leaves 750.
        state.sync.recordNasyaOffline(shop.id, state.serverShopId, customerId, "بخشیده", listOf(NasyaLine("بخشیده", 1.0, amount)), amount, balance - amount, null, amount)
    }
    // Form state and the reload run on the main thread.
    withContext(Dispatchers.Main) {
        forgiveBusy.value = false
        forgiveText.value = ""
        message.value = "بخشیده شد — ${DariNumbers.money(amount)} افغانی."
        reload(state, shop, customerId, entries)
    }
}
