package com.raldavia.malyaar.ui

import com.raldavia.malyaar.data.InventoryItem

/**
 * Maps a row index to the key that the caller's [key] function gives for the item at that index.
 */
private class ItemKeyOf(
    private val key: (Pair<InventoryItem, Int>) -> Any,
    private val items: List<Pair<InventoryItem, Int>>,
) : (Int) -> Any {
    /**
     * Index must lie within items; List.get throws IndexOutOfBoundsException otherwise.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
