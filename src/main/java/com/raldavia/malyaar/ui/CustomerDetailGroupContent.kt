package com.raldavia.malyaar.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.raldavia.malyaar.data.NasyaEntry
import com.raldavia.malyaar.data.NasyaLine
import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.util.DariNumbers
import com.raldavia.malyaar.util.MoneyMath

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds the state of a customer's multi-line entry form. Every field is a MutableState passed in
 * by the caller, so writes made here recompose the caller's UI.
 */
private class CustomerDetailGroupContent(
    private val state: AppState,
    private val shop: Shop,
    private val customerId: Long,
    private val balance: Long,
    private val item: MutableState<String>,
    private val qtyText: MutableState<String>,
    private val totalText: MutableState<String>,
    private val message: MutableState<String?>,
    private val lines: MutableState<List<NasyaLine>>,
    private val dueText: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val entries: MutableState<List<NasyaEntry>>,
) {

    @Composable
    fun ColumnScope.Content() {
        BigTextField(item.value, { item.value = it }, "جنس")
        Spacer(Modifier.height(8.dp))
        Row {
            BigTextField(
                qtyText.value,
                { qtyText.value = MoneyMath.sanitizeDecimalInput(it, 8) },
                "چقدر",
                numeric = true,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.height(8.dp))
            BigTextField(
                totalText.value,
                // Digits only, at most nine of them
                { totalText.value = it.filter { c -> c.isDigit() }.take(9) },
                "قیمت کل (افغانی)",
                numeric = true,
                modifier = Modifier.weight(1f),
            )
        }
        Spacer(Modifier.height(8.dp))
        BigOutlineButton(
            "این خط را اضافه کن",
            enabled = !state.readOnly,
            onClick = {
                val qt = MoneyMath.parseDecimal(qtyText.value)
                val tot = DariNumbers.parseAmount(totalText.value)
                when {
                    // A line needs a non-blank item, a quantity that parses and is above zero, and
                    // a total of at least one. Otherwise nothing is added and the message is
                    // shown.
                    item.value.isBlank() || qt == null || qt <= 0.0 || tot == null || tot <= 0L ->
                        message.value = "جنس، چقدر و قیمت کل را درست بده."
                    else -> {
                        // A new list is assigned instead of mutating the old one, so the state
                        // sees a changed value and the list recomposes.
                        lines.value = lines.value + NasyaLine(item.value.trim(), qt, tot)
                        item.value = ""
                        qtyText.value = ""
                        totalText.value = ""
                        message.value = null
                    }
                }
            },
        )
        if (lines.value.isNotEmpty()) {
            GroupDivider()
            lines.value.forEach { line ->
                Text(
                    "${DariNumbers.toFa(line.qty.toString())} ${line.item} — ${DariNumbers.money(line.lineTotal)} افغانی",
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            // The grand total is the sum of the line totals. For example, 300 + 1200 = 1500.
            val grand = lines.value.sumOf { it.lineTotal }
            Text(
                "جمع: ${DariNumbers.money(grand)} افغانی",
                style = MaterialTheme.typography.titleMedium,
            )
        }
        GroupDivider()
        BigTextField(
            dueText.value,
            { dueText.value = it },
            "که می‌دهد؟ (اختیاری)",
        )
        Spacer(Modifier.height(8.dp))
        message.value?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
        }
        // Enabled only when there is at least one line and the state is not read-only. busy is
        // checked and set before the launch, so a second tap during a save returns early.
        BigButton(
            "به دفتر اضافه کن",
            enabled = lines.value.isNotEmpty() && !state.readOnly,
            busy = busy.value,
            onClick = {
                val grand = lines.value.sumOf { it.lineTotal }
                if (busy.value) return@BigButton
                busy.value = true
                state.scope.launch(Dispatchers.IO) {
                    // The save runs on the IO dispatcher, off the main thread. grand was computed
                    // at tap time.
                    saveNasyaEntry(
                        state = state,
                        shop = shop,
                        customerId = customerId,
                        grandTotal = grand,
                        balance = balance,
                        lines = lines,
                        dueText = dueText,
                        busy = busy,
                        message = message,
                        entries = entries,
                    )
                }
            },
        )
    }
}
