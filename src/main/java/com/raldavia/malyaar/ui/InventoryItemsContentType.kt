/*
 * Maps a list index to the nullable content type computed for that list item.
 */
package com.raldavia.malyaar.ui

import com.raldavia.malyaar.data.InventoryItem

class InventoryItemsContentType(
    val contentType: (item: InventoryItem) -> Any?,
    val items: List<InventoryItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
