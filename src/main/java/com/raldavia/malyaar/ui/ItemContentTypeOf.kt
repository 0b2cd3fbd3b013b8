package com.raldavia.malyaar.ui

import com.raldavia.malyaar.data.InventoryItem

/**
 * Maps a row index to its item's content type.
 */
private class ItemContentTypeOf(
    private val contentType: (Pair<InventoryItem, Int>) -> Any?,
    private val items: List<Pair<InventoryItem, Int>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
