package com.raldavia.malyaar.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.raldavia.malyaar.data.CashboxClose
import com.raldavia.malyaar.data.Envelope
import com.raldavia.malyaar.data.EnvelopeMove
import com.raldavia.malyaar.data.Expense
import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.util.DariNumbers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun ColumnScope.CashboxFormContent(
    state: AppState,
    shop: Shop,
    amountText: MutableState<String>,
    category: MutableState<String>,
    message: MutableState<String?>,
    expenseBusy: MutableState<Boolean>,
    expenses: MutableState<List<Expense>>,
    envelopes: MutableState<List<Envelope>>,
    moves: MutableState<List<EnvelopeMove>>,
    lastClose: MutableState<CashboxClose?>,
) {
    BigTextField(
        amountText.value,
        { v -> amountText.value = v.filter { it.isDigit() }.take(9) },
        "مبلغ (افغانی)",
        numeric = true,
    )
    Spacer(Modifier.height(8.dp))
    BigTextField(category.value, { category.value = it }, "دسته")
    Spacer(Modifier.height(8.dp))
    message.value?.let {
        Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
    }
    // An unparsable amount counts as 0, so the button is off for empty or zero input and in
    // read-only mode.
    val enabled = (DariNumbers.parseAmount(amountText.value) ?: 0L) > 0L && !state.readOnly
    // Rebuilt only when state or shop changes; the other fields are read through MutableState at
    // tap time, so they stay current.
    val cashSave: () -> Unit =
        remember(state, shop) {
            {
                val amt = DariNumbers.parseAmount(amountText.value)
                if (amt != null) {
                    // A blank category is saved under a fixed default.
                    val cat = category.value.ifBlank { "متفرقه" }
                    // Ignores repeat taps while a save is still running.
                    if (!expenseBusy.value) {
                        expenseBusy.value = true
                        // The record call runs off the main thread.
                        state.scope.launch(Dispatchers.IO) {
                            state.sync.recordExpenseOffline(shop.id, state.serverShopId, amt, cat, "cash")
                            // Compose state is cleared and reloaded on Main, after the record call
                            // returns.
                            withContext(Dispatchers.Main) {
                                expenseBusy.value = false
                                amountText.value = ""
                                category.value = ""
                                reloadCashbox(state, shop, expenses, envelopes, moves, lastClose)
                            }
                        }
                    }
                }
            }
        }
    BigButton(
        "ثبت مصرف",
        onClick = cashSave,
        enabled = enabled,
        busy = expenseBusy.value,
    )
}
