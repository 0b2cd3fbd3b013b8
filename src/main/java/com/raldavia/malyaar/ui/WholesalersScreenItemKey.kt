package com.raldavia.malyaar.ui

/**
 * Looks up the key of the item at a lazy-list index.
 */
class WholesalersScreenItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return key.invoke(items[p1])
    }
}
