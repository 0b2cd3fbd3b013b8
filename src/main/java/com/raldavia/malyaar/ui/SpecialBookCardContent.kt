package com.raldavia.malyaar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.data.SpecialBookEntry

/** Action row of a special book card: status button or label, then the delete button. */
internal class SpecialBookCardContent(
    private val config: BookConfig,
    private val state: AppState,
    private val entry: SpecialBookEntry,
    private val shop: Shop,
    private val entries: MutableState<List<SpecialBookEntry>>
) {
    @Composable
    operator fun invoke() {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start) {
            // A status button appears only when there are at least two statuses to cycle through.
            // With one or none, a non-empty status is shown as plain text and an empty one shows
            // nothing.
            if (config.statuses.size > 1) {
                TextButton(
                    onClick = remember(config, entry, state, shop) {
                        SpecialBookStatusClick(config, state, entry, shop, entries)
                    },
                    modifier = Modifier.heightIn(min = 48.dp),
                    enabled = !state.readOnly,
                    content = SpecialBookStatusLabel(entry, config))
            } else if (entry.status.isNotEmpty()) {
                Text(
                    text = entry.status,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.primary)
            }
            // Delete is always shown. Like the status button, it is disabled when state is
            // read-only.
            TextButton(
                onClick = remember(state, entry, shop, config) {
                    SpecialBookDeleteClick(state, entry, shop, config, entries)
                },
                modifier = Modifier.heightIn(min = 48.dp),
                enabled = !state.readOnly) {
                Text("Delete")
            }
        }
    }
}
