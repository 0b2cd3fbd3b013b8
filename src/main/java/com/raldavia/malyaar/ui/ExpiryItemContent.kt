package com.raldavia.malyaar.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.raldavia.malyaar.data.InventoryItem
import com.raldavia.malyaar.util.ExpiryDates

/**
 * Draws one expiry row; each pair holds an item and its day count.
 */
private class ExpiryItemContent(
    private val items: List<Pair<InventoryItem, Int>>,
    private val state: AppState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (item, days) = items[index]
        // Zero days is not expired; only negative counts take the error colours.
        val expired = days < 0
        val cardColors = CardDefaults.cardColors(
            containerColor = if (expired) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.secondaryContainer
        )
        // Text colour follows the same expired flag as the container, keeping matching on-colours.
        val textColor = if (expired) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onSecondaryContainer
        // Tapping any row opens the inventory screen, not the tapped item.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp)
                .clickable { state.navigate(Screen.Inventory) },
            shape = MalyaarCardShape,
            colors = cardColors,
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(item.name, color = textColor, style = MaterialTheme.typography.titleMedium)
                // A null expiry prints as empty text before the days label.
                Text(
                    "انقضا: ${item.expiry.orEmpty()} — ${ExpiryDates.daysLabel(days)}",
                    color = textColor, style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
