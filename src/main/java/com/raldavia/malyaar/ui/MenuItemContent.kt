package com.raldavia.malyaar.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.data.SpecialBookEntry
import com.raldavia.malyaar.util.DariNumbers

/**
 * Renders row i of the lazy list; i must be a valid index into items.
 */
private class MenuItemContent(
    private val items: List<SpecialBookEntry>,
    private val state: AppState,
    private val shop: Shop,
    private val bill: SnapshotStateList<Any?>,
    private val kind: String,
    private val itemsDelegate: MutableState<List<SpecialBookEntry>>,
) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val entry = items[i]
        // A null amount passes no money text to the card, only the title.
        SectionCard(entry.title, entry.amount?.let { "${DariNumbers.money(it)} افغانی" }) {
            SpecialBookEntryContent(state, entry, shop, bill, kind, itemsDelegate)
        }
    }
}
