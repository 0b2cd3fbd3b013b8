package com.raldavia.malyaar.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.raldavia.malyaar.data.SpecialBookEntry

private class StatusLabel(private val entry: SpecialBookEntry, private val config: BookConfig) : @Composable (RowScope.() -> Unit) {
    @Composable
    override fun invoke(scope: RowScope) {
        // An entry with an empty status shows the first configured status.
        Text(entry.status.ifEmpty { config.statuses.first() })
    }
}
