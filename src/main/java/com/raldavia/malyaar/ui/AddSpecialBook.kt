package com.raldavia.malyaar.ui

import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.data.SpecialBookEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun addSpecialBook(
    state: AppState,
    entry: SpecialBookEntry,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    name: androidx.compose.runtime.MutableState<String>,
    priceText: androidx.compose.runtime.MutableState<String>,
    message: androidx.compose.runtime.MutableState<String>,
    shop: Shop,
    kind: String,
    items: androidx.compose.runtime.MutableState<List<SpecialBookEntry>>,
) {
    // The insert runs on the caller's dispatcher; only the UI updates below switch to Main.
    state.db.insertSpecialBook(entry)
    // The form is cleared and busy released only after the insert returns; if it throws, busy
    // stays true.
    withContext(Dispatchers.Main) {
        busy.value = false
        name.value = ""
        priceText.value = ""
        message.value = "به منو اضافه شد."
        reloadMenu(state, shop, kind, items)
    }
}
