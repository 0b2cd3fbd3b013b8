package com.raldavia.malyaar.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.raldavia.malyaar.data.NasyaLine
import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.data.WholesaleEntry
import com.raldavia.malyaar.util.DariNumbers
import com.raldavia.malyaar.util.MoneyMath

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Builds a multi-line credit purchase from one wholesaler and records it offline.
 */
@Composable
private fun ColumnScope.WholesalerDetailContent(
    state: AppState,
    shop: Shop,
    wholesalerId: Long,
    balance: Long,
    itemState: MutableState<String>,
    qtyTextState: MutableState<String>,
    totalTextState: MutableState<String>,
    messageState: MutableState<String?>,
    linesState: MutableState<List<NasyaLine>>,
    dueTextState: MutableState<String>,
    busyState: MutableState<Boolean>,
    entriesState: MutableState<List<WholesaleEntry>>,
) {
    var item by itemState
    BigTextField(item, { item = it }, "جنس")
    Spacer(Modifier.height(8.dp))
    var qtyText by qtyTextState
    BigTextField(qtyText, { qtyText = MoneyMath.sanitizeDecimalInput(it, 8) }, "چقدر", numeric = true)
    Spacer(Modifier.height(8.dp))
    var totalText by totalTextState
    // The total keeps digits only and at most 9 of them, so one line can be at most 999,999,999
    // Afghani.
    BigTextField(
        totalText,
        { totalText = it.filter { c -> c.isDigit() }.take(9) },
        "قیمت کل (افغانی)",
        numeric = true
    )
    Spacer(Modifier.height(8.dp))
    BigOutlineButton("این خط را اضافه کن", {
        val q = MoneyMath.parseDecimal(qtyText)
        val t = DariNumbers.parseAmount(totalText)
        // A line is added only with a non-blank item and a positive quantity and total; otherwise
        // the inputs stay as typed and a message explains what is needed.
        if (item.isNotBlank() && q != null && q > 0 && t != null && t > 0) {
            linesState.value = linesState.value + NasyaLine(item.trim(), q, t)
            item = ""
            qtyText = ""
            totalText = ""
        } else messageState.value = "جنس، چقدر و قیمت کل را درست بده."
    }, enabled = !state.readOnly)
    if (linesState.value.isNotEmpty()) {
        GroupDivider()
        linesState.value.forEach { ln ->
            Text("${DariNumbers.toFa(ln.qty.toString())} ${ln.item} — ${DariNumbers.money(ln.lineTotal)} افغانی")
        }
        val gt = linesState.value.sumOf { it.lineTotal }
        Text("جمع: ${DariNumbers.money(gt)} افغانی", style = MaterialTheme.typography.titleMedium)
    }
    GroupDivider()
    var dueText by dueTextState
    BigTextField(
        dueText,
        { dueText = it },
        "سررسید؟ (مثلاً آخر هفته — اختیاری)",
    )
    Spacer(Modifier.height(8.dp))
    messageState.value?.let {
        Text(
            it,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    var busy by busyState
    BigButton(
        "ثبت خرید نسیه",
        {
            // Taps while a save is in flight are ignored, so one tap records one entry; busy is
            // cleared only after the write finishes.
            if (busy) return@BigButton
            val grand = linesState.value.sumOf { it.lineTotal }
            busy = true
            state.scope.launch(Dispatchers.IO) {
                // The stored balance is the one passed in plus this purchase, e.g. 5,000 + 1,200 =
                // 6,200 Afghani.
                state.sync.recordWholesaleEntryOffline(
                    shopId = shop.id,
                    serverShopId = state.serverShopId,
                    wholesalerId = wholesalerId,
                    kind = "گرفتم",
                    lines = linesState.value,
                    totalAfghani = grand,
                    balanceAfterAfghani = balance + grand,
                    note = dueText
                )
                // Compose state is reset and the entries reloaded on the main thread once the
                // write has finished.
                withContext(Dispatchers.Main) {
                    busy = false
                    linesState.value = emptyList()
                    dueText = ""
                    messageState.value = "ثبت شد."
                    reload(state, shop, wholesalerId, entriesState)
                }
            }
        },
        enabled = linesState.value.isNotEmpty() && !state.readOnly,
        busy = busy
    )
}
