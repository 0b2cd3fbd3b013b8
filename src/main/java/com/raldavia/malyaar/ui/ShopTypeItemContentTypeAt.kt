package com.raldavia.malyaar.ui

import com.raldavia.malyaar.data.ShopType

// Maps an item index to the content type of the shop type at that index.
class ShopTypeItemContentTypeAt(
    private val contentType: (ShopType) -> Any?,
    private val sortedTypes: List<ShopType>
) : (Int) -> Any? {
    /**
     * The index must lie within sortedTypes, or the list lookup throws.
     */
    override fun invoke(it: Int): Any? {
        return contentType(sortedTypes[it])
    }
}
