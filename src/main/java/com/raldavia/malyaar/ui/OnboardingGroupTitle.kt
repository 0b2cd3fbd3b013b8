package com.raldavia.malyaar.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Section header between groups of a lazy list; the larger top padding separates it from the
 * previous group.
 */
@Composable
internal fun LazyItemScope.OnboardingGroupTitle(group: String) {
    Text(
        text = group,
        color = EntryPrimary,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp)
    )
}
