package com.raldavia.malyaar.ui

/** Content type of a special book list item; always null. */
internal object SpecialBookNullContentType: (Any?) -> Any? {
    /**
     * Every item returns the same null type, so all items share one type.
     */
    override fun invoke(item: Any?) = null
}
