package com.raldavia.malyaar.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.raldavia.malyaar.data.WholesaleEntry

/**
 * Draws the item at a lazy-list index as an outlined card holding its entry details.
 */
class WholesalerDetailItemContent(
    private val items: List<Any?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The cast throws if this index holds anything other than a WholesaleEntry.
        val it = items[i] as WholesaleEntry
        Card(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            shape = MalyaarCardShape,
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            border = androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            WholesalerDetailEntryContent(entry = it)
        }
    }
}
