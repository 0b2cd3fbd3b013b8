package com.raldavia.malyaar.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.raldavia.malyaar.data.ShopType

@Composable
internal fun LazyItemScope.ShopTypeItem(
    sortedTypes: List<ShopType>,
    idx: Int,
    kind: MutableState<String>,
    showKindPicker: MutableState<Boolean>
) {
    // The index must lie within sortedTypes, or this lookup throws.
    val t = sortedTypes[idx]
    Text(
        text = t.name,
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // Stores only the type's name, not the ShopType object, and the same click also
                // closes the picker.
                kind.value = t.name
                showKindPicker.value = false
            }
            .padding(vertical = 10.dp)
    )
}
