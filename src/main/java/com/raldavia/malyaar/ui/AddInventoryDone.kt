package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.data.InventoryItem
import com.raldavia.malyaar.data.Shop
import kotlinx.coroutines.CoroutineScope

private class AddInventoryDone(
    private val addBusy: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val qtyText: MutableState<String>,
    private val lowText: MutableState<String>,
    private val expiry: MutableState<String>,
    private val sellPriceText: MutableState<String>,
    private val message: MutableState<String>,
    private val state: AppState,
    private val shop: Shop,
    private val items: MutableState<List<InventoryItem>>,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Clears busy first so the form is usable again once the item is added.
        addBusy.value = false
                            // Empties every field so the next item starts from a blank form.
                            name.value = ""; qtyText.value = ""; lowText.value = ""; expiry.value = ""; sellPriceText.value = ""
                            message.value = "به انبار اضافه شد."
                            // Reloads so the new item appears in the list.
                            reload(state, shop, items)
    }
}
