package com.raldavia.malyaar.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.raldavia.malyaar.util.DariNumbers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bill preview: groups entries by id, shows count × amount per line, the total,
 * and a “ثبت بیل” button that records the whole bill as one offline sale.
 */
@Composable
fun androidx.compose.foundation.layout.ColumnScope.MenuBillCard(
    bill: androidx.compose.runtime.snapshots.SnapshotStateList<com.raldavia.malyaar.data.SpecialBookEntry>,
    billTotal: Long,
    state: AppState,
    shop: com.raldavia.malyaar.data.Shop,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    message: androidx.compose.runtime.MutableState<String>,
) {
    val scope = state.scope
    Column(Modifier.padding(12.dp)) {
        Text("بیلِ جاری", style = MaterialTheme.typography.titleMedium)
        // Entries sharing an id collapse into one line; title and amount come from the first
        // entry, and a missing amount counts as 0.
        bill.groupBy { it.id }.forEach { (_, list) ->
            val e = list.first()
            // The line amount is count × unit amount. For example, three entries of 50 show × ۳ —
            // 150.
            Text("${e.title} × ${DariNumbers.toFa(list.size.toString())} — ${DariNumbers.money(list.size * (e.amount ?: 0L))} افغانی", style = MaterialTheme.typography.bodyMedium)
        }
        Text("جمع بیل: ${DariNumbers.money(billTotal)} افغانی", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        Row {
            // Read during composition for the button's busy look; the click handler rereads
            // busy.value, since this copy can be stale.
            val busyNow = busy.value
            BigButton("ثبت بیل", {
                if (busy.value) return@BigButton  // ignore taps while a save is running
                // Set before launching, so a second tap arriving before the coroutine starts is
                // dropped.
                busy.value = true
                // Built on the main thread from the bill as it stands at tap time; counts use
                // Latin digits, e.g. "title ×2".
                val lines = bill.groupBy { it.id }.values.joinToString("، ") { "${it.first().title} ×${it.size}" }
                scope.launch(Dispatchers.IO) {
                    val err = state.sync.recordSaleOffline(
                        shopId = shop.id,
                        serverShopId = state.serverShopId,
                        amountAfn = billTotal,
                        note = "بیل: $lines",
                        kind = "بیل",
                        item = "بیل غذا"
                    )
                    // Switches back to the main thread to handle the result and update Compose
                    // state.
                    withContext(Dispatchers.Main) { finishSaleOnMain(err, bill, billTotal, busy, message) }
                }
            }, enabled = billTotal > 0 && !state.readOnly, busy = busyNow, modifier = Modifier.weight(1f))
            Spacer(Modifier.height(8.dp))
            TextButton(
                onClick = { bill.clear() },
                content = {
                    Text("پاک کردن")
                },
                modifier = Modifier.heightIn(min = 48.dp)
            )
        }
    }
}
