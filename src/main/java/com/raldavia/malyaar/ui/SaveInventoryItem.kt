/*
 * Records a new inventory item through the offline sync store, then resets the add-item form on
 * the main dispatcher and reloads the shop's item list.
 */
package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.data.InventoryItem
import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.util.DariNumbers
import com.raldavia.malyaar.util.MoneyMath
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveInventoryItem(
    state: AppState,
    shop: Shop,
    q: Double,
    name: MutableState<String>,
    unit: MutableState<String>,
    lowText: MutableState<String>,
    expiry: MutableState<String>,
    sellPriceText: MutableState<String>,
    addBusy: MutableState<Boolean>,
    qtyText: MutableState<String>,
    message: MutableState<String>,
    items: MutableState<List<InventoryItem>>,
) {
    // The name is trimmed, an empty expiry is sent as null, and the low limit and sell price use
    // different parsers.
    state.sync.recordInventoryOffline(
        shop.id, state.serverShopId, name.value.trim(), unit.value, q,
        MoneyMath.parseDecimal(lowText.value),
        expiry.value.takeIf { it.isNotEmpty() },
        DariNumbers.parseAmount(sellPriceText.value),
    )
    withContext(Dispatchers.Main) {
        // finish add UI
        addBusy.value = false
        // The unit field is not cleared, so the next item keeps it.
        name.value = ""
        qtyText.value = ""
        lowText.value = ""
        expiry.value = ""
        sellPriceText.value = ""
        message.value = Strings.SAVED_DONE
        // The list is read again from state.db only after refresh runs.
        state.refresh(); items.value = state.db.inventoryItems(shop.id)
    }
}
