package com.raldavia.malyaar.ui

// Default content type of the lazy items: null for every item.
object ProvinceItemDefaultKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null content type.
     */
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
