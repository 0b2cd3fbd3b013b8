package com.raldavia.malyaar.ui

import com.raldavia.malyaar.data.NasyaEntry
import com.raldavia.malyaar.data.NasyaLine
import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.util.Jalali
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun recordNasyaEntry(
    state: AppState,
    shop: Shop,
    customerId: Long,
    total: Long,
    balance: Long,
    lines: androidx.compose.runtime.MutableState<List<NasyaLine>>,
    dueText: androidx.compose.runtime.MutableState<String>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    message: androidx.compose.runtime.MutableState<String>,
    entries: androidx.compose.runtime.MutableState<List<NasyaEntry>>,
) {
    // Stores the customer's running balance after this entry, e.g. balance 500 plus total 200
    // stores 700.
    state.sync.recordNasyaOffline(
        shop.id,
        state.serverShopId,
        customerId,
        "برد",
        lines.value,
        total,
        balance + total,
        dueText.value,
    )
    // Form state is cleared only after the offline record returns, so a thrown error leaves the
    // entered lines in place.
    withContext(Dispatchers.Main) {
        busy.value = false
        lines.value = emptyList()
        dueText.value = ""
        message.value = "اضافه شد — ${Jalali.today().withWeekday()}، ${Jalali.nowTime()}"
        reloadEntries(state, shop, customerId, entries)
    }
}
