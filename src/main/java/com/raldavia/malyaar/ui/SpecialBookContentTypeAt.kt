package com.raldavia.malyaar.ui

/** Maps a list index to the content type of the item at that index. */
internal class SpecialBookContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<*>): (Int) -> Any? {
    /**
     * index must be valid for items; the item, not the index, goes to contentType.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
