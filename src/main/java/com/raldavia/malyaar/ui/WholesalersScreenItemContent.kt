package com.raldavia.malyaar.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.data.Wholesaler
import com.raldavia.malyaar.util.DariNumbers

class WholesalersScreenItemContent(
    private val items: List<Any?>,
    private val state: AppState,
    private val shop: Shop
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The cast throws if the item is not a Wholesaler.
        val it = items[i] as Wholesaler
        // The balance is read from the database each time this item composes.
        val balance = state.db.wholesalerBalance(shop.id, it.id)
        SectionCard(
            title = it.name + if (it.place.isNotEmpty()) "، ${it.place}" else "",
            subtitle = "باقی بدهی: ${DariNumbers.money(balance)} افغانی",
            onClick = { state.navigate(Screen.WholesalerDetail(it.id)) },
        )
    }
}
