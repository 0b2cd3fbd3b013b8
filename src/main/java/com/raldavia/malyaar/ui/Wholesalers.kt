/*
 * Two Compose screens for money the shop owes its wholesalers, both reading through state.db and
 * moving between each other with state.navigate and state.back. WholesalersScreen lists every
 * wholesaler of the current shop with what is owed to each, shows that total beside the separate
 * total customers owe the shop, and adds new wholesalers. WholesalerDetailScreen shows one
 * wholesaler's balance and ledger, records goods taken on credit and payments made, and reloads
 * the ledger after each successful write. Both screens render nothing when no shop is selected.
 */
package com.raldavia.malyaar.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp

import com.raldavia.malyaar.data.NasyaLine
import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.data.WholesaleEntry
import com.raldavia.malyaar.data.Wholesaler
import com.raldavia.malyaar.util.DariNumbers
import com.raldavia.malyaar.util.MoneyMath

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ── عمده‌فروشان ─────────────────────────────────────────────────────────────

@Composable
fun WholesalersScreen(state: AppState) {
    val shop = state.shop ?: return
    // Loaded once when this composable first enters composition, since remember has no key;
    // reload() refreshes it after writes.
    var wholesalers by remember { mutableStateOf(state.db.listWholesalers(shop.id)) }
    var name by remember { mutableStateOf("") }
    var place by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Re-queries the database and replaces the list, which triggers recomposition of the rows.
    fun reload() { wholesalers = state.db.listWholesalers(shop.id) }

    Column(
        Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TopBar("عمده‌فروش‌ها", onBack = state::back)
        ReadOnlyNote(state)

        // Negative balances are clamped to zero before summing, so credit with one wholesaler
        // never cancels debt to another; balances 500, -200 and 0 give 500.
        val wholesalersOwed = wholesalers.sumOf { maxOf(0L, state.db.wholesalerBalance(shop.id, it.id)) }
        Text("به عمده‌فروش‌ها بدهکار هستی: ${DariNumbers.money(wholesalersOwed)} افغانی",
            style = MaterialTheme.typography.titleMedium)
        // Reads the customers' total on every recomposition; it is shown beside the wholesaler
        // total and never combined with it.
        Text("مشتری‌ها به تو بدهکارند: ${DariNumbers.money(state.db.totalOwedToShop(shop.id))} افغانی — " +
            "دو عدد، هیچ‌وقت یکی نمی‌شوند.",
            style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(8.dp))

        LazyColumn(Modifier.weight(1f)) {
            // Each row opens the detail screen for that wholesaler's id when tapped.
            items(wholesalers) { w ->
                GroupCard {
                    Row(
                        Modifier.padding(18.dp).fillMaxWidth()
                            .clickable { state.navigate(Screen.WholesalerDetail(w.id)) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(w.name, style = MaterialTheme.typography.titleMedium)
                            Text(w.place, style = MaterialTheme.typography.bodyMedium)
                        }
                        // Each row's balance is read from the database at composition and clamped
                        // at zero, the same way as the total above.
                        Text("بدهکار: ${DariNumbers.money(maxOf(0L, state.db.wholesalerBalance(shop.id, w.id)))} افغانی",
                            style = MaterialTheme.typography.titleMedium)
                    }
                }
            }
            // A placeholder item appears only when the list is empty, inside the same scrolling
            // column.
            if (wholesalers.isEmpty()) {
                item { Text("هیچ عمده‌فروشی ثبت نیست.", style = MaterialTheme.typography.bodyLarge) }
            }
        }

        BigTextField(name, { name = it }, "نام عمده‌فروش (مثلاً حاجی رحیم)")
        Spacer(Modifier.height(8.dp))
        // The place text is what gets passed as the third argument to addWholesaler.
        BigTextField(place, { place = it }, "جا (مثلاً مندوی — اختیاری)")
        Spacer(Modifier.height(8.dp))

        error?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium) }
        BigButton("عمده‌فروش تازه", {
            // The busy flag ignores repeated taps while a save is still running on the IO
            // dispatcher.
            if (busy) return@BigButton
            busy = true
            state.scope.launch(Dispatchers.IO) {
                // Added clears both fields and any error, then reloads the list; Invalid and
                // DuplicateName leave the typed text in place so it can be corrected.
                when (state.addWholesaler(shop, name, place)) {
                    is WholesaleResult.Added -> {
                        name = ""; place = ""; error = null; reload()
                    }
                    WholesaleResult.Invalid -> error = "نام عمده‌فروش را بنویس."
                    WholesaleResult.DuplicateName -> error = "عمده‌فروشی با این نام ثبت داری."
                }
                // Reset after every outcome so the button becomes usable again.
                busy = false
            }
        }, enabled = name.isNotBlank() && !state.readOnly, busy = busy)
    }
}

// ── عمده‌فروش detail ─────────────────────────────────────────────────────────

@Composable
fun WholesalerDetailScreen(state: AppState, wholesalerId: Long) {
    val shop = state.shop ?: return
    // If the id no longer matches any wholesaler of this shop, the screen renders nothing.
    val wholesaler = state.db.listWholesalers(shop.id).find { it.id == wholesalerId } ?: return
    var entries by remember { mutableStateOf(state.db.listWholesaleEntries(shop.id, wholesalerId)) }

    // Shared field state
    var qty       by remember { mutableStateOf("") }
    var price     by remember { mutableStateOf("") }
    var dueText   by remember { mutableStateOf("") }
    var payAmount by remember { mutableStateOf("") }
    var error     by remember { mutableStateOf<String?>(null) }
    // Item lines built up by NasyaInputLines, saved together when goods are recorded.
    var itemLines by remember { mutableStateOf<List<NasyaLine>>(emptyList()) }
    var saveBusy  by remember { mutableStateOf(false) }
    var payBusy   by remember { mutableStateOf(false) }

    fun reload() { entries = state.db.listWholesaleEntries(shop.id, wholesalerId) }

    // Keyed on entries, so it follows the ledger after reload() changes entries.
    val balance = remember(entries) { state.db.wholesalerBalance(shop.id, wholesalerId) }
    val owedToShop = state.db.totalOwedToShop(shop.id)

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TopBar("${wholesaler.name} — ${wholesaler.place}", onBack = state::back)
        ReadOnlyNote(state)

        Text(
            "باقی بدهکار هستی: ${DariNumbers.money(balance)} افغانی",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineMedium,
        )
        // The warning shows only when the shop owes this wholesaler and customers also owe the
        // shop; if either is zero or less it stays hidden.
        if (balance > 0 && owedToShop > 0) {
            Text(
                "گوش کن — به ${wholesaler.name} بدهکار هستی، ولی مشتری‌ها هنوز ${DariNumbers.money(owedToShop)} افغانی نداده‌اند." +
                    " اگر ندهند، پول ${wholesaler.name} جور نمی‌شود. امروز به قرضدارها سر بزن.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        Spacer(Modifier.height(12.dp))

        // ── Two action cards: قرض زیاد شد OR پول دادم ────────────────────
        Text("جنس گرفتم — نسیه", style = MaterialTheme.typography.titleLarge)
        GroupCard {
            NasyaInputLines(
                lines = itemLines,
                onLinesChange = { error = null; itemLines = it },
                qty = qty, onQtyChange = { error = null; qty = it },
                price = price, onPriceChange = { error = null; price = it },
                shopId = shop.id,
                wholesalerId = wholesalerId,
            )
            Spacer(Modifier.height(8.dp))
            BigTextField(dueText, { dueText = it }, "سررسید؟ (مثلاً آخر هفته — اختیاری)")
            Spacer(Modifier.height(8.dp))
            // error is a delegated state property, so Kotlin cannot smart-cast it and it has to be
            // asserted non-null after the check.
            if (error != null) Text(error!!, style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error)
            BigButton("جنس رسید — قرض افزوده شد", {
                if (saveBusy) return@BigButton
                val grand = itemLines.sumOf { it.lineTotal }
                saveBusy = true
                state.scope.launch(Dispatchers.IO) {
                    // The Result is folded: success reloads the ledger and clears every goods
                    // field, and failure shows the exception message while leaving the inputs for
                    // correction.
                    runCatching {
                        // The stored balance is the one shown plus this purchase, e.g. 5,000 + 1,200 =
                        // 6,200 Afghani.
                        state.sync.recordWholesaleEntryOffline(shop.id, state.serverShopId, wholesalerId,
                            "گرفتم", itemLines, grand, balance + grand, dueText.trim())
                    }.fold(
                        onSuccess = { reload(); itemLines = emptyList(); qty = ""; price = ""; dueText = ""; error = null },
                        onFailure = { error = it.message },
                    )
                    // Reset after both success and failure.
                    saveBusy = false
                }
            }, enabled = itemLines.isNotEmpty() && !state.readOnly, busy = saveBusy)
        }

        Spacer(Modifier.height(12.dp))

        // ── پول داد — separate طلب card for payments ─────────────────────
        Text("پول دادم", style = MaterialTheme.typography.titleLarge)
        GroupCard {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.weight(1f)) {
                    BigTextField(payAmount, { payAmount = it }, "رقم پول (افغانی)")
                }
                BigButton("پول داده شد", {
                    if (payBusy) return@BigButton
                    payBusy = true
                    state.scope.launch(Dispatchers.IO) {
                        // The balance captured at the last recomposition is passed along with the
                        // typed amount.
                        when (state.recordWholesalePayment(
                            shop, wholesalerId, payAmount, balance,
                        )) {
                            // A payment clears the field and reloads the ledger.
                            WholesalePaymentResult.Recorded -> {
                                payAmount = ""; error = null; reload()
                            }
                            // An overpayment is refused and keeps the typed amount.
                            WholesalePaymentResult.Overpaid ->
                                error = "بیشتر از بدهی است — بدهی ${DariNumbers.money(balance)} افغانی است."
                            // An invalid amount keeps the typed amount and sets an error, which is
                            // shown in the goods card above.
                            WholesalePaymentResult.Invalid -> {
                                error = "رقم پول را بنویس."
                            }
                        }
                        payBusy = false
                    }
                }, enabled = payAmount.isNotBlank() && !state.readOnly, busy = payBusy, modifier = Modifier.weight(1f))
            }
        }

        Spacer(Modifier.height(12.dp))

        // ── Ledger ───────────────────────────────────────────────────────────
        // At most a screen tall; it scrolls within the scrolling screen.
        LazyColumn(Modifier.heightIn(max = LocalConfiguration.current.screenHeightDp.dp)) {
            // Payment rows show the paid amount; Increase rows show goods details and what they
            // added to the debt.
            items(entries) { e ->
                GroupCard {
                    WholesalerDetailEntryContent(e)
                }
            }
            // A placeholder item appears when this wholesaler has no entries yet.
            if (entries.isEmpty()) {
                item { Text("هیچ معامله‌ای ثبت نیست.", style = MaterialTheme.typography.bodyLarge) }
            }
        }
    }
}

/** Goods taken on credit add to the debt; a payment takes from it. */
private enum class WEntryType { Increase, Payment }

/** Goods taken (and their corrections) are increases, as in the balance; every other kind is a payment. */
private val WholesaleEntry.entryType: WEntryType
    get() = if (kind == "گرفتم" || kind == "اصلاح-گرفتم") WEntryType.Increase else WEntryType.Payment

/** One ledger row: a payment with the amount paid, or goods taken with what each line added. */
@Composable
private fun WholesalerDetailEntryContent(e: WholesaleEntry) {
    Row(
        Modifier.padding(18.dp).fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            val text = when (e.entryType) {
                WEntryType.Payment -> "پرداخت به عمده‌فروش" +
                    (e.dueText.takeIf { it.isNotBlank() }?.let { " — $it" } ?: "")
                WEntryType.Increase -> buildString {
                    append("جنس ${e.lines.joinToString("، ") { it.item }}")
                    // The due text is appended only when set, so a row without it
                    // shows just the goods.
                    if (e.dueText.isNotBlank()) append(" — سررسید ${e.dueText}")
                }
            }
            Text(text.ifEmpty { "—" }, style = MaterialTheme.typography.titleSmall)
            // Every row is dated by the day it was recorded.
            Text(DariNumbers.date(e.createdAt), style = MaterialTheme.typography.bodyMedium)
        }
        when (e.entryType) {
            WEntryType.Payment ->
                Text("پرداخت: ${DariNumbers.money(e.total)} افغانی",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.tertiary)
            WEntryType.Increase -> {
                // Each line shows its quantity and what it added to the debt; 3 taken
                // for 120 in all shows 3 = 120.
                Column(horizontalAlignment = Alignment.End) {
                    e.lines.forEach {
                        Text("${DariNumbers.toFa(MoneyMath.formatQty(it.qty))} = ${DariNumbers.money(it.lineTotal)} افغانی",
                            style = MaterialTheme.typography.titleMedium)
                    }
                }
            }
        }
    }
}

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
                    wholesalerLocalId = wholesalerId,
                    kind = "گرفتم",
                    lines = linesState.value,
                    total = grand,
                    balanceAfter = balance + grand,
                    dueText = dueText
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

/**
 * Draws the item at a lazy-list index as an outlined card holding its entry details.
 */
class WholesalerDetailItemContent(
    private val items: List<Any?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The cast throws if this index holds anything other than a WholesaleEntry.
        val it = items[i] as WholesaleEntry
        Card(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            shape = MalyaarCardShape,
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            border = androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            WholesalerDetailEntryContent(it)
        }
    }
}

suspend fun wholesalersScreenSave(
    state: AppState,
    shop: Shop,
    name: MutableState<String>,
    place: MutableState<String>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    list: MutableState<List<Wholesaler>>
) {
    // Name and place are stored trimmed, so surrounding spaces typed by the user never reach the
    // record.
    state.sync.recordWholesalerOffline(shop.id, state.serverShopId, name.value.trim(), place.value.trim())
    withContext(Dispatchers.Main) {
        // Runs only if the offline record returns normally; if it throws, busy, the typed fields
        // and the message all keep their values.
        busy.value = false
        name.value = ""
        place.value = ""
        message.value = "اضافه شد."
        reloadWholesalers(state, shop, list)
    }
}

class WholesalersScreenItemContent(
    private val items: List<Any?>,
    private val state: AppState,
    private val shop: Shop
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The cast throws if the item is not a Wholesaler.
        val it = items[i] as Wholesaler
        // The balance is read from the database each time this item composes.
        val balance = state.db.wholesalerBalance(shop.id, it.id)
        SectionCard(
            title = it.name + if (it.place.isNotEmpty()) "، ${it.place}" else "",
            subtitle = "باقی بدهی: ${DariNumbers.money(balance)} افغانی",
            onClick = { state.navigate(Screen.WholesalerDetail(it.id)) },
        )
    }
}

/**
 * Looks up the key of the item at a lazy-list index.
 */
class WholesalersScreenItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return key.invoke(items[p1])
    }
}

/**
 * Looks up the content type of the item at a lazy-list index.
 */
class WholesalersScreenContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType.invoke(items[p1])
    }
}

/**
 * Looks up the content type of the item at a lazy-list index.
 */
class WholesalerDetailContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType.invoke(items[p1])
    }
}

object WholesalersScreenDefaultKey : (Any?) -> Any?{
    override fun invoke(p1: Any?): Any? {
        // A null key makes the lazy list fall back to keying items by position.
        return null
    }
}

/** Reads the wholesaler's ledger again into [entries]. */
private fun reload(state: AppState, shop: Shop, wholesalerId: Long, entries: MutableState<List<WholesaleEntry>>) {
    entries.value = state.db.listWholesaleEntries(shop.id, wholesalerId)
}

/** Reads the shop's wholesalers again into [list]. */
private fun reloadWholesalers(state: AppState, shop: Shop, list: MutableState<List<Wholesaler>>) {
    list.value = state.db.listWholesalers(shop.id)
}

/** What adding a wholesaler came to: the new row's id, or why nothing was added. */
private sealed class WholesaleResult {
    data class Added(val id: Long) : WholesaleResult()
    object Invalid : WholesaleResult()
    object DuplicateName : WholesaleResult()
}

/**
 * Adds a wholesaler to [shop] through the outbox, name and place trimmed. A blank name is Invalid
 * and a name the shop already lists is a DuplicateName.
 */
private fun AppState.addWholesaler(shop: Shop, name: String, place: String): WholesaleResult {
    val clean = name.trim()
    return when {
        clean.isEmpty() -> WholesaleResult.Invalid
        db.listWholesalers(shop.id).any { it.name.trim() == clean } -> WholesaleResult.DuplicateName
        else -> WholesaleResult.Added(sync.recordWholesalerOffline(shop.id, serverShopId, clean, place.trim()))
    }
}

private enum class WholesalePaymentResult { Recorded, Overpaid, Invalid }

/**
 * Records a payment of the typed [amountText] through the outbox when it is from 1 up to
 * [balance]; more than the balance is Overpaid, and neither that nor an Invalid amount is written.
 */
private fun AppState.recordWholesalePayment(shop: Shop, wholesalerId: Long, amountText: String, balance: Long): WholesalePaymentResult {
    val amount = DariNumbers.parseAmount(amountText) ?: return WholesalePaymentResult.Invalid
    return when {
        amount > balance -> WholesalePaymentResult.Overpaid
        amount < 1 -> WholesalePaymentResult.Invalid
        else -> {
            sync.recordWholesaleEntryOffline(shop.id, serverShopId, wholesalerId, "دادم", emptyList(), amount, balance - amount)
            WholesalePaymentResult.Recorded
        }
    }
}
