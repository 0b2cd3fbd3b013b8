package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.data.Shelf
import com.raldavia.malyaar.data.Shop

fun closeAddShelf(
    addShelf: MutableState<Boolean>,
    shop: Shop?,
    state: AppState,
    shelves: MutableState<List<Shelf>>
) {
    // The dialog closes first. A null shop is passed to the reload unchanged.
    setAddShelf(addShelf, false)
    reloadShelves(shop, state, shelves)
}
