package com.raldavia.malyaar.ui

import com.raldavia.malyaar.data.ShopType

// Maps an item index to the key of the shop type at that index.
class ShopTypeItemKeyAt(
    private val key: (ShopType) -> Any,
    private val sortedTypes: List<ShopType>
) : (Int) -> Any? {
    /**
     * The index must lie within sortedTypes, and the returned keys must be unique.
     */
    override fun invoke(it: Int): Any? {
        return key(sortedTypes[it])
    }
}
