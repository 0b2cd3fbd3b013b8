package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.data.InventoryItem

/** Opens the count form for an item; disallowed when the subscription is read-only. */
private class InventoryCountAction(
    private val state: AppState,
    private val item: InventoryItem,
    private val message: MutableState<String>,
    private val countFor: MutableState<InventoryItem?>,
    private val countText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (state.readOnly) {
            message.value = "اشتراکت تمام شده — برای شمارش تازه اول تمدید کن."
        } else {
            countFor.value = item
            // Prefill with the recorded quantity, so submitting unchanged records the same amount.
            countText.value = item.qty.toString()
        }
    }
}
