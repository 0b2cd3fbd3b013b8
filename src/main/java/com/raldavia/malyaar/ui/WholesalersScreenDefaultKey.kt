package com.raldavia.malyaar.ui

object WholesalersScreenDefaultKey : (Any?) -> Any?{
    override fun invoke(p1: Any?): Any? {
        // A null key makes the lazy list fall back to keying items by position.
        return null
    }
}
