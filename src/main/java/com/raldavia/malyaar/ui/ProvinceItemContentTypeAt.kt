package com.raldavia.malyaar.ui

// Maps an item index to the content type of the province at that index.
class ProvinceItemContentTypeAt(
    private val contentType: (String) -> Any?,
    private val provinces: List<String>
) : (Int) -> Any? {
    /**
     * The index must lie within provinces, or the list lookup throws.
     */
    override fun invoke(it: Int): Any? {
        return contentType(provinces[it])
    }
}
