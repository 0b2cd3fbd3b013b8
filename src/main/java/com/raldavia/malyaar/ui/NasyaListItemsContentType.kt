package com.raldavia.malyaar.ui

private class NasyaListItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Looks up the item at index; a null contentType result passes through.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
