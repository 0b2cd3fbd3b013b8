package com.raldavia.malyaar.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.data.SpecialBookEntry
import com.raldavia.malyaar.util.DariNumbers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ── Menu: food and drink items with prices ──────────────────────────────────

/**
 * Menu book: items and their prices are kept as "menu" entries. Tapping «+» on an
 * item adds it to the current bill, whose total is shown in a card above the list.
 */
@Composable
public fun MenuScreen(state: AppState) {
    val shop = state.shop ?: return
    val kind = "menu"
    val items = remember { mutableStateOf(state.db.listSpecialBooks(shop.id, kind)) }
    val entries by items
    val nameState = remember { mutableStateOf("") }
    var name by nameState
    val priceState = remember { mutableStateOf("") }
    var price by priceState
    val msg = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    // Set while the bill is being recorded as a sale.
    val busy = remember { mutableStateOf(false) }
    // Items on the current bill.
    val bill = remember { mutableStateListOf<SpecialBookEntry>() }
    // Recomputed on every recomposition from the bill, with a null amount counted as 0. Example:
    // items priced 120, 80 and 120 give 320. Adding the same item twice counts it twice.
    var billTotal = 0L
    for (item in bill) {
        billTotal += item.amount ?: 0L
    }

    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TopBar("منوی غذا و بیل", onBack = { state.back() })
        ReadOnlyNote(state)
        Text(
            "با «+» به بیل اضافه می‌شود.",
            color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(8.dp))

        // The card, and with it the clear button, is hidden while the bill is empty.
        if (bill.isNotEmpty()) {
            Card(
                modifier = Modifier.padding(vertical = 4.dp),
                shape = MalyaarCardShape,
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
            ) {
                MenuBillCard(bill, billTotal, state, shop, busy, msg)
            }
        }

        LazyColumn(Modifier.weight(1f)) {
            // Keyed by the entry's id; every row has the same (null) content type.
            items(entries.size, ItemKeyLambda({ (it as SpecialBookEntry).id }, entries), ItemContentTypeLambda(NullContentType, entries)) { i ->
                MenuItemContent(entries, state, shop, bill, kind, items)(this, i)
            }
            if (entries.isEmpty()) item {
                Text("فعلاً چیزی ثبت نشده. شماکن اولین.", Modifier.padding(8.dp), color = ProfitGreen, style = MaterialTheme.typography.bodyMedium)
            }
        }

        BigTextField(name, { name = it }, "نام غذا / نوشیدنی")
        Spacer(Modifier.height(8.dp))
        BigTextField(price, { price = it.filter { c -> c.isDigit() }.take(9) }, "قیمت (افغانی)", numeric = true)
        Spacer(Modifier.height(8.dp))

        msg.value.takeIf { it.isNotEmpty() }?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium) }

        // A menu item needs a name and a price above zero.
        val valid = name.isNotBlank() && (DariNumbers.parseAmount(price) ?: 0L) > 0L && !state.readOnly
        BigButton("به منو اضافه کن", onClick = {
            if (saving.value) return@BigButton
            saving.value = true
            val entry = SpecialBookEntry(
                shopId = shop.id,
                kind = kind,
                title = name.trim(),
                amount = DariNumbers.parseAmount(price)
            )
            state.scope.launch(Dispatchers.IO) {
                addSpecialBook(state, entry, saving, nameState, priceState, msg, shop, kind, items)
            }
        }, enabled = valid, saving.value)
    }
}

/** Reads the menu's items again into [items]. */
private fun reloadMenu(state: AppState, shop: Shop, kind: String, items: MutableState<List<SpecialBookEntry>>) {
    items.value = state.db.listSpecialBooks(shop.id, kind)
}

internal suspend fun addSpecialBook(
    state: AppState,
    entry: SpecialBookEntry,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    name: androidx.compose.runtime.MutableState<String>,
    priceText: androidx.compose.runtime.MutableState<String>,
    message: androidx.compose.runtime.MutableState<String>,
    shop: Shop,
    kind: String,
    items: androidx.compose.runtime.MutableState<List<SpecialBookEntry>>,
) {
    // The insert runs on the caller's dispatcher; only the UI updates below switch to Main.
    state.db.insertSpecialBook(entry)
    // The form is cleared and busy released only after the insert returns; if it throws, busy
    // stays true.
    withContext(Dispatchers.Main) {
        busy.value = false
        name.value = ""
        priceText.value = ""
        message.value = "به منو اضافه شد."
        reloadMenu(state, shop, kind, items)
    }
}

/**
 * Renders row i of the lazy list; i must be a valid index into items.
 */
private class MenuItemContent(
    private val items: List<SpecialBookEntry>,
    private val state: AppState,
    private val shop: Shop,
    private val bill: SnapshotStateList<SpecialBookEntry>,
    private val kind: String,
    private val itemsDelegate: MutableState<List<SpecialBookEntry>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val entry = items[i]
        // A null amount passes no money text to the card, only the title.
        SectionCard(entry.title, entry.amount?.let { "${DariNumbers.money(it)} افغانی" }) {
            MenuEntryRow(state, entry, shop, bill, kind, itemsDelegate)
        }
    }
}

class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Maps a list index to that item's key; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Maps a list index to that item's content type; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

@Composable
internal fun MenuEntryRow(
    state: AppState,
    entry: SpecialBookEntry,
    shop: Shop,
    bill: SnapshotStateList<SpecialBookEntry>,
    kind: String,
    items: MutableState<List<SpecialBookEntry>>,
) {
    Row {
        // Appends on every tap, so repeats stand for quantity. This works in read-only mode too,
        // because the bill touches no stored data.
        TextButton(
            onClick = remember(entry) { AddBillEntry(bill, entry) },
            modifier = Modifier.heightIn(min = 48.dp),
        ) { Text("+") }

        // Remembered per entry, so recomposition reuses the same click object for a row.
        TextButton(
            onClick =
                remember(
                    entry
                ) { BillRemoveClick(bill, entry) },
            modifier = Modifier.heightIn(min = 48.dp),
            enabled = !state.readOnly,
        ) {
            // One line with ellipsis stops long labels from wrapping and growing the row.
            Text(
                text = "\u2212 از بل",
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // Remembered on state, entry and shop; a new object is created only when one of these
        // changes.
        TextButton(
            onClick =
                remember(
                    state,
                    entry,
                    shop
                ) {
                    DeleteSpecialBookClick(state, entry, shop, kind, items)
                },
            modifier = Modifier.heightIn(min = 48.dp),
            enabled = !state.readOnly,
        ) {
            Text(
                text = "حذف",
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Each call appends the same entry again; MenuBillCard counts repeats of an id as quantity.
 */
internal class AddBillEntry(
    private val bill: androidx.compose.runtime.snapshots.SnapshotStateList<com.raldavia.malyaar.data.SpecialBookEntry>,
    private val entry: com.raldavia.malyaar.data.SpecialBookEntry,
) : () -> Unit {
    override fun invoke() {
        bill.add(entry)
    }
}

/** Takes one of this entry off the bill. */
private class BillRemoveClick(
    private val bill: SnapshotStateList<SpecialBookEntry>,
    private val entry: SpecialBookEntry,
) : () -> Unit {
    override fun invoke() {
        bill.remove(entry)
    }
}

/**
 * Deleting a menu item refreshes only the menu list. A deleted item that is already on the bill
 * stays there and stays in the total.
 */
internal class DeleteSpecialBookClick(
    private val state: AppState,
    private val entry: SpecialBookEntry,
    private val shop: Shop,
    private val kind: String,
    private val items: androidx.compose.runtime.MutableState<List<SpecialBookEntry>>,
) : () -> Unit {
    override fun invoke() {
        // The delete runs on the IO dispatcher, and the reload waits on Main until the delete has
        // finished.
        state.scope.launch(Dispatchers.IO) {
            state.db.deleteSpecialBook(entry.id)
            withContext(Dispatchers.Main, ReloadMenuAction(state, shop, kind, items))
        }
    }
}

/**
 * Packages reloadMenu with its shop, kind and items holder as a suspend function value over a
 * CoroutineScope.
 */
internal class ReloadMenuAction(
    private val state: AppState,
    private val shop: com.raldavia.malyaar.data.Shop,
    private val kind: String,
    private val items: androidx.compose.runtime.MutableState<List<com.raldavia.malyaar.data.SpecialBookEntry>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        reloadMenu(state, shop, kind, items)
    }
}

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
                    val saleId = state.sync.recordSaleOffline(
                        shopId = shop.id,
                        serverShopId = state.serverShopId,
                        amount = billTotal,
                        note = "بیل: $lines",
                        unit = "بیل",
                        itemName = "بیل غذا"
                    )
                    // Switches back to the main thread to handle the result and update Compose
                    // state.
                    withContext(Dispatchers.Main) { completeBillSale(saleId, bill, billTotal, busy, message) }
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

/**
 * Updates error/success state after a bill commit attempt. An [id] of -1 means the bill was not
 * saved because the subscription has ended; the bill list is then left unchanged.
 */
private suspend fun completeBillSale(
    id: Long,
    bill: SnapshotStateList<SpecialBookEntry>,
    billTotal: Long,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
) {
    // Busy is reset on both outcomes before the message changes.
    busy.value = false
    if (id == -1L) {
        message.value = "اشتراک تمام شده — بیل ثبت نشد."
    } else {
        bill.clear()
        // The total comes from billTotal because the bill was just cleared.
        message.value = "بیل ثبت شد — ${DariNumbers.money(billTotal)} افغانی."
    }
}
