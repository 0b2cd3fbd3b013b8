package com.raldavia.malyaar.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.raldavia.malyaar.data.Customer
import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.util.DariNumbers

private class NasyaListItemContent(
    private val items: List<Customer>,
    private val state: AppState,
    private val shop: Shop,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val b = state.db.customerBalance(shop.id, item.id)
        // Sign of the balance picks the label; zero gets its own text.
        val status = when {
            b > 0 -> DariNumbers.money(b) + " افغانی"
            // Negated so the amount shows positive: -500 is formatted as 500.
            b < 0 -> "دکان " + DariNumbers.money(-b) + " افغانی بدهکار است"
            else -> "تسویه است"
        }
        val sub = "نفر ${DariNumbers.toFa(item.number.toString())}ام — $status"
        // Recreated only when state or item changes.
        val openCustomer = remember(state, item) { NasyaCustomerClick(state, item) }
        SectionCard(item.name, sub, onClick = openCustomer)
    }
}
