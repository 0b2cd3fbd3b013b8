package com.raldavia.malyaar.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.data.SpecialBookEntry

@Composable
internal fun MenuEntryRow(
    state: AppState,
    entry: SpecialBookEntry,
    shop: Shop,
    bill: SnapshotStateList<SpecialBookEntry>,
    kind: String,
    items: MutableState<List<SpecialBookEntry>>,
) {
    Row {
        // Remembered per entry, so recomposition reuses the same click object for a row.
        TextButton(
            onClick =
                remember(
                    entry
                ) { BillRemoveClick(bill, entry) },
            modifier = Modifier.heightIn(min = 48.dp),
            enabled = !state.readOnly,
        ) {
            // One line with ellipsis stops long labels from wrapping and growing the row.
            Text(
                text = "\u2212 از بل",
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // Remembered on state, entry and shop; a new object is created only when one of these
        // changes.
        TextButton(
            onClick =
                remember(
                    state,
                    entry,
                    shop
                ) {
                    DeleteSpecialBookClick(state, entry, shop, kind, items)
                },
            modifier = Modifier.heightIn(min = 48.dp),
            enabled = !state.readOnly,
        ) {
            Text(
                text = "حذف",
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
