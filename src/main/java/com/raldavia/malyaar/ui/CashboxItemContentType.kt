package com.raldavia.malyaar.ui

private class CashboxItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * A null result is allowed and passed through unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
