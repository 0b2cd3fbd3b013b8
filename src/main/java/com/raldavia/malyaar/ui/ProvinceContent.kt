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
 * Same layout as KindContent, but province is shown as-is with no placeholder.
 */
@Composable
private fun ColumnScope.ProvinceContent(province: MutableState<String>) {
    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "ولایت",
            style = MaterialTheme.typography.labelLarge,
            color = EntryPrimary
        )
        // An empty province renders an empty Text, unlike kind, which falls back.
        Text(
            text = province.value,
            style = MaterialTheme.typography.bodyLarge,
            color = EntryInk
        )
    }
}
