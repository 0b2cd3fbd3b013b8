/*
 * Adapts a per-item key function into a lookup by index into the given list.
 */
package com.raldavia.malyaar.ui

import com.raldavia.malyaar.data.InventoryItem

class InventoryItemsKey(
    val key: (item: InventoryItem) -> Any,
    val items: List<InventoryItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
