package com.raldavia.malyaar.ui

private class CashboxItemsContentType<T>(
    val contentType: (T) -> Any?,
    val items: List<T>,
) {
    /**
     * Maps a list index to its item's content type; indices outside items throw.
     */
    val invoke = cached@{ index: Int ->
        val item = items[index]
        contentType(item)
    }
}
