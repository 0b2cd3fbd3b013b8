package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.data.Shelf
import com.raldavia.malyaar.data.Shop
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteShelf(
    shop: Shop?,
    state: AppState,
    s: Shelf,
    editShelf: MutableState<Shelf?>,
    shelves: MutableState<List<Shelf>>
) {
    if (shop == null) return
    // A delete is recorded by shelf id alone.
    state.sync.recordShelfDeleteOffline(shop.id, state.serverShopId, s.id)
    // The editor closes and the list reloads only after the delete has been recorded.
    withContext(Dispatchers.Main) {
        setEditShelf(editShelf, null)
        reloadShelves(shop, state, shelves)
    }
}
