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

@Composable
internal fun LazyItemScope.ProvinceItem(
    provinces: List<String>,
    idx: Int,
    province: MutableState<String>,
    showProvincePicker: MutableState<Boolean>
) {
    // The index must lie within provinces, or this lookup throws.
    val p = provinces[idx]
    Text(
        text = p,
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // Stores the chosen province string, and the same click also closes the picker.
                province.value = p
                showProvincePicker.value = false
            }
            .padding(vertical = 10.dp)
    )
}
