package com.raldavia.malyaar.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.data.SpecialBookEntry

/** List item of the special books screen: one card per entry. */
internal class SpecialBookItemContent(
    private val items: List<SpecialBookEntry>,
    private val config: BookConfig,
    private val state: AppState,
    private val shop: Shop,
    private val entries: MutableState<List<SpecialBookEntry>>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // index must lie within items; an out-of-range index throws here.
        val entry = items[index]
        SectionCard(
            entry.title,
            specialBookRowSubtitle(entry)
        ) {
            // The action row is created and invoked right away, inside the card's content.
            SpecialBookCardContent(config, state, entry, shop, entries)()
        }
    }
}
