package com.raldavia.malyaar.ui

/** Default per-item value for the list: always null. */
private class NasyaListItemsDefaultKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null.
     */
    override fun invoke(p1: Any?): Any? = null
}
