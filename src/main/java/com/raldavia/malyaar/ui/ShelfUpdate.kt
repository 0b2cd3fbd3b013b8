package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.data.Shelf
import com.raldavia.malyaar.data.Shop
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updateShelf(
    shop: Shop?,
    state: AppState,
    s: Shelf,
    name: String,
    min: Long,
    max: Long,
    pct: Double?,
    editShelf: MutableState<Shelf?>,
    shelves: MutableState<List<Shelf>>
) {
    if (shop == null) return
    // The edit goes through the offline recording path. The copy keeps s.id, so it still refers to
    // the same shelf.
    state.sync.recordShelfUpdateOffline(
        shop.id,
        state.serverShopId,
        s.copy(name = name, min = min, max = max, pct = pct)
    )
    // The editor closes, then the list reloads after the change has been recorded.
    withContext(Dispatchers.Main) {
        setEditShelf(editShelf, null)
        reloadShelves(shop, state, shelves)
    }
}
