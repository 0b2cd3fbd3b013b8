/*
 * Draws one inventory row as a section card. The title shows the name, the quantity in Dari digits
 * and the unit. The subtitle joins whichever of low limit, expiry and sell price are set, and
 * becomes null when none are.
 */
package com.raldavia.malyaar.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.raldavia.malyaar.data.InventoryItem
import com.raldavia.malyaar.util.DariNumbers

@Composable
fun LazyItemScope.InventoryItemContent(
    i: Int,
    items: List<InventoryItem>,
    state: AppState,
    message: MutableState<String>,
    countFor: MutableState<String?>,
    countText: MutableState<String>,
) {
    val it = items[i]
    val title = "${it.name} — ${DariNumbers.toFa("${it.qty}")} ${it.unit}"
    val sub = buildString {
        if (it.lowLimit != null) append("حد کمبود: ${DariNumbers.toFa("${it.lowLimit}")} ${it.unit}  ")
        if (it.expiry != null) append("انقضا: ${it.expiry}")
        // Default selling price, when set.
        if (it.sellPrice != null) append("  فروش: ${DariNumbers.money(it.sellPrice!!)}")
    }.takeIf { s -> s.isNotEmpty() }
    // The click handler is remembered per state and item, so it is rebuilt only when one of them
    // changes.
    val onClick = remember(state, it) { { inventoryItemClick(state, it, message, countFor, countText) } }

    SectionCard(
        title = title,
        subtitle = sub,
        onClick = onClick
    )
}
