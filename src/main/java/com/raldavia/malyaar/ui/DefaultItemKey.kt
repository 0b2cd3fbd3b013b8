package com.raldavia.malyaar.ui

/**
 * Key function that returns null for every value it receives.
 */
private object DefaultItemKey : (Any) -> Any? {
    override fun invoke(value: Any): Any? = null
}
