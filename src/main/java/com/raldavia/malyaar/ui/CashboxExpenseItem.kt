package com.raldavia.malyaar.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.raldavia.malyaar.data.Expense
import com.raldavia.malyaar.util.DariNumbers

private class CashboxExpenseItem(
    private val items: List<Expense>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val ex = items[index]
        // Shows the amount formatted by DariNumbers.money, then the currency label and the
        // category; the index must lie within items.
        Text(
            "${DariNumbers.money(ex.amount)} افغانی — ${ex.category}",
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
