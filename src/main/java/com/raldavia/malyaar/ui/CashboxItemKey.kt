package com.raldavia.malyaar.ui

private class CashboxItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * The key comes from the item itself, so it follows the item when positions shift.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
