package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState

import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.data.Wholesaler

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun wholesalersScreenSave(
    state: AppState,
    shop: Shop,
    name: MutableState<String>,
    place: MutableState<String>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    list: MutableState<List<Wholesaler>>
) {
    // Name and place are stored trimmed, so surrounding spaces typed by the user never reach the
    // record.
    state.sync.recordWholesalerOffline(shop.id, state.serverShopId, name.value.trim(), place.value.trim())
    withContext(Dispatchers.Main) {
        // Runs only if the offline record returns normally; if it throws, busy, the typed fields
        // and the message all keep their values.
        busy.value = false
        name.value = ""
        place.value = ""
        message.value = "اضافه شد."
        reloadWholesalers(state, shop, list)
    }
}
