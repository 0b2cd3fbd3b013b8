/*
 * Renders a quick-sale form that turns a typed amount into a recorded sale. On every recomposition
 * the amount is parsed from the text field, the shop's shelf for that amount is looked up, and a
 * profit estimate is derived from that shelf's percentage. Saving runs on the IO dispatcher
 * through the sync layer, and then switches back to the main thread to update the screen. All form
 * fields, the busy flag and the last saved id are local Compose state owned by the screen.
 */
package com.raldavia.malyaar.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.raldavia.malyaar.util.DariNumbers
import com.raldavia.malyaar.util.MoneyMath

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Quick Sale: amount → profit computed from its shelf and shown → saved offline.
 * The unit picker is shown for every shop; whether the shop sells by shelf is the
 * separate `shelfSale` flag.
 */
@Composable
fun QuickSaleScreen(state: AppState) {
    // Without a shop nothing is drawn; the whole screen returns before any state is remembered.
    val shop = state.shop ?: return

    var amountText by remember { mutableStateOf("") }
    var itemName by remember { mutableStateOf("") }
    // Falls back to a fixed unit when the shop type lists no units, so selectedUnit is never null.
    var selectedUnit by remember { mutableStateOf(state.shopType.units.firstOrNull() ?: "دانه") }
    var note by remember { mutableStateOf("") }
    // Result line shown under the form after a save attempt.
    var message by remember { mutableStateOf<String?>(null) }
    // Stays null until the first successful save; once set, it reveals the receipt button further
    // down.
    var lastSaleId by remember { mutableStateOf<Long?>(null) }
    var busy by remember { mutableStateOf(false) }

    // A null amount means the text could not be parsed, which disables both the shelf lookup and
    // the save button.
    val amount = DariNumbers.parseAmount(amountText)
    // Shelf and profit for the typed amount.
    val shelf = if (amount != null) state.db.findShelfForAmount(shop.id, amount) else null
    // Profit needs both a matching shelf and a non-null profitPct on it; a shelf without a
    // percentage still shows its name, with the profit marked as undetermined.
    val profit = if (amount != null && shelf?.profitPct != null)
        MoneyMath.profitFor(amount, shelf.profitPct) else null

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        TopBar("فروش سریع", onBack = { state.back() })
        ReadOnlyNote(state)

        if (!state.shopType.shelfSale) {
            Text("این دکان فروش قفسه‌ای ندارد — فروش خدمتی/سفارشی ثبت می‌شود.",
                color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(8.dp))
        }

        // Drops every non-digit character and keeps at most nine, so "12a345" becomes "12345" and
        // very long pastes are cut short.
        BigTextField(amountText, { amountText = it.filter { c -> c.isDigit() || c in "۰۱۲۳۴۵۶۷۸۹" }.take(9) },
            label = "مبلغ (افغانی)", large = true)
        Spacer(Modifier.height(12.dp))

        // Unit picker — shown for every shop type.
        Text("واحد", style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(6.dp))
        UnitChips(options = state.shopType.units, selected = selectedUnit, onSelect = { selectedUnit = it })
        Spacer(Modifier.height(12.dp))

        BigTextField(itemName, { itemName = it }, label = "جنس (اختیاری — لازم نیست)")
        Spacer(Modifier.height(12.dp))
        BigTextField(note, { note = it }, label = "یادداشت (اختیاری)")
        Spacer(Modifier.height(16.dp))

        // Resolved shelf and estimated profit.
        if (amount != null && amount > 0) {
            GroupCard {
                if (shelf != null) {
                    Text("قفسه: ${shelf.name}", style = MaterialTheme.typography.titleMedium)
                } else {
                    Text("این مبلغ در هیچ قفسه‌ای نیست.", style = MaterialTheme.typography.bodyLarge)
                }
                GroupDivider()
                Text(
                    "سود حدوداً: " + (if (profit != null) DariNumbers.money(profit) + " افغانی" else "تعیین نشده"),
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }

        message?.let {
            Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyLarge)
        }

        Spacer(Modifier.height(16.dp))
        BigButton(
            text = "ثبت فروش",
            enabled = amount != null && amount > 0 && !state.readOnly,
            busy = busy,
            onClick = {
                if (amount != null && !busy) {
                    busy = true
                    state.scope.launch(Dispatchers.IO) {
                        val id = state.sync.recordSaleOffline(
                            shop.id, state.serverShopId, amount, note, selectedUnit, itemName
                        )
                        // Compose state is changed only after switching back to Main.
                        withContext(Dispatchers.Main) {
                            busy = false
                            // A negative id means the sale was not saved.
                            if (id < 0) {
                                message = "اشتراکت تمام شده — برای ثبت تازه اول تمدید کن."
                                // The typed fields are kept on failure so the user can retry
                                // without retyping.
                                return@withContext
                            }
                            lastSaleId = id
                            // Uses the amount captured when the button was tapped, not the current
                            // field text.
                            message = "ثبت شد — " + DariNumbers.money(amount) + " افغانی" +
                                (if (!state.online) " (آفلاین — وقتی انترنت آمد می‌فرستم)" else "")
                            // The fields are cleared, but the selected unit stays for the next
                            // sale.
                            amountText = ""
                            itemName = ""
                            note = ""
                        }
                    }
                }
            }
        )

        // A failed save leaves the previous receipt button in place; only a new success replaces
        // its id.
        lastSaleId?.let { id ->
            Spacer(Modifier.height(12.dp))
            BigOutlineButton("رسیدش را ببین / چاپ کن", { state.navigate(Screen.Receipt(id)) })
        }
    }
}
