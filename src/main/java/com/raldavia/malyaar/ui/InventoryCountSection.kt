package com.raldavia.malyaar.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.raldavia.malyaar.data.InventoryItem
import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.util.DariNumbers
import com.raldavia.malyaar.util.MoneyMath
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class InventoryCountSection(
    private val item: InventoryItem,
    private val state: AppState,
    private val shop: Shop,
    private val countText: MutableState<String>,
    private val countBusy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val countFor: MutableState<InventoryItem?>,
    private val items: MutableState<List<InventoryItem>>,
) : @Composable (ColumnScope.() -> Unit) {
    @Composable
    override fun invoke(scope: ColumnScope) {
                                val cur = countText.value
                                BigTextField(
                                    value = cur,
                                    onValueChange = { countText.value = MoneyMath.sanitizeDecimalInput(it, 8) },
                                    label = "چقدر شمردی؟ (${item.unit})",
                                    numeric = true,
                                )

                                Spacer(Modifier.height(8.dp))
                                val canCount = !state.readOnly
                                // Keyed on item, state and shop. The lambda reads countText.value
                                // when tapped, so it always submits the latest typed text.
                                val onSubmit = remember(item, state, shop) {
                                    {
                                        val newQty = MoneyMath.parseDecimal(countText.value)
                                        when {
                                            // Unparseable or negative input is rejected. Zero is
                                            // accepted as a valid count.
                                            newQty == null || newQty < 0 ->
                                                message.value = "مقدار درست نیست."
                                            // Ignores taps while a previous write is still
                                            // running, so one count is not recorded twice.
                                            countBusy.value -> {}
                                            else -> {
                                                countBusy.value = true
                                                // Taken before the write, because the reload
                                                // afterwards replaces the item list.
                                                val oldQty = item.qty
                                                state.scope.launch(Dispatchers.IO) {
                                                    state.sync.recordInventoryCountOffline(
                                                        shop.id,
                                                        state.serverShopId,
                                                        item.id,
                                                        newQty,
                                                        "شمارش",
                                                    )
                                                    // Compose state is updated back on Main after the IO
                                                    // write.
                                                    withContext(Dispatchers.Main) {
                                                        countBusy.value = false
                                                        // Only a decrease is reported as a shortfall. For
                                                        // example, recorded 10 and counted 7 reports 3
                                                        // short. An equal or higher count just says it was
                                                        // recorded.
                                                        message.value =
                                                            if (newQty < oldQty)
                                                                "${item.name} را ${DariNumbers.toFa(MoneyMath.formatQty(oldQty))} نوشته بودی، تو ${DariNumbers.toFa(
                                                                    MoneyMath.formatQty(newQty)
                                                                )} شمردی — ${DariNumbers.toFa(MoneyMath.formatQty(oldQty - newQty))} ${item.unit} کم است. کمبود ثبت شد."
                                                            else "ثبت شد."
                                                        // Closes the form, then reloads so the list shows
                                                        // the counted quantity.
                                                        countFor.value = null
                                                        reload(state, shop, items)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Disabled while the subscription is read-only.
                                BigButton("ثبت شمارش", onSubmit, enabled = canCount, busy = countBusy.value)
    }
}
