package com.raldavia.malyaar.ui

/**
 * Looks up the content type of the item at a lazy-list index.
 */
class WholesalerDetailContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType.invoke(items[p1])
    }
}
