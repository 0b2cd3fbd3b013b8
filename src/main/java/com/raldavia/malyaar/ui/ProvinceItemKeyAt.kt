package com.raldavia.malyaar.ui

// Maps an item index to the key of the province at that index.
class ProvinceItemKeyAt(
    private val key: (String) -> Any,
    private val provinces: List<String>
) : (Int) -> Any? {
    /**
     * The index must lie within provinces, and the returned keys must be unique.
     */
    override fun invoke(it: Int): Any? {
        return key(provinces[it])
    }
}
