package com.raldavia.malyaar.ui

/** Maps a list index to the key of the item at that index. */
internal class SpecialBookKeyAt(private val key: (Any?) -> Any?, private val items: List<*>): (Int) -> Any? {
    /**
     * index must be valid for items; the item, not the index, goes to key.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
