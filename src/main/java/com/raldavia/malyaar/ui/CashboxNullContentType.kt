package com.raldavia.malyaar.ui

private object CashboxNullContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument and always returns null, for any item including null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
