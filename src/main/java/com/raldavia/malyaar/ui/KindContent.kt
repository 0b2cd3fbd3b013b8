package com.raldavia.malyaar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A read-only view: kind is only read here, never written.
 */
@Composable
private fun ColumnScope.KindContent(kind: MutableState<String>) {
    // A padded Column of its own, nested inside the caller's ColumnScope; the scope receiver
    // itself isn't used.
    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "نوع دکان",
            style = MaterialTheme.typography.labelLarge,
            color = EntryPrimary
        )
        // An empty kind shows a placeholder instead of a blank line.
        Text(
            text = kind.value.ifEmpty { "انتخاب کن" },
            style = MaterialTheme.typography.bodyLarge,
            color = EntryInk
        )
        Text(
            text = "بعد از ثبت‌نام عوض نمی‌شود.",
            style = MaterialTheme.typography.bodySmall,
            color = EntryMuted
        )
    }
}
