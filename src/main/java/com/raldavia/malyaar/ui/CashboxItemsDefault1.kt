package com.raldavia.malyaar.ui

/**
 * One shared instance that maps any input to null.
 */
private object CashboxItemsDefault1 : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
