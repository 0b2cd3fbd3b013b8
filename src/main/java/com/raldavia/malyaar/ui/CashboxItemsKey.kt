package com.raldavia.malyaar.ui

private class CashboxItemsKey<T>(
    val key: (T) -> Any,
    val items: List<T>,
) {
    /**
     * Maps a list index to its item's key; indices outside items throw.
     */
    val invoke = cached@{ index: Int ->
        val item = items[index]
        key(item)
    }
}
