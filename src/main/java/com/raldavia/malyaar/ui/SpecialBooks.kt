/*
 * Shows and edits per-shop books of typed entries that are loaded from and written to `state.db`,
 * plus a food menu with an in-memory bill. Each public book screen passes a `BookConfig` to
 * `SpecialBookScreen`, which picks the form fields, the status buttons and the summary line from
 * it. The current entry list lives in one `MutableState` that is created when the screen enters
 * composition. The list item, card, status and delete classes all receive that holder. Every add,
 * status change or delete writes to the database on the IO dispatcher, then on the main thread
 * calls `reload`, which replaces the whole list and recomposes the screen.
 */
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
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.data.SpecialBookEntry
import com.raldavia.malyaar.util.DariNumbers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Describes one special book shown by [SpecialBookScreen]: its kind, field labels,
 * optional fields, statuses and the summary line shown above the entries.
 * Optional labels and options default to null, and summary yields null unless a book kind supplies
 * its own.
 */
internal data class BookConfig(
    val kind: String,
    val title: String,
    val hint: String,
    val titleLabel: String,   // main field label
    val f1Label: String? = null,
    val f1Options: List<String>? = null,
    val f2Label: String? = null,
    val f3Label: String? = null,
    val amountLabel: String? = null, // null = no amount field
    val noteLabel: String? = null,
    val statuses: List<String> = emptyList(),
    val summary: (List<SpecialBookEntry>) -> String? = { null },
)

@Composable
private fun SpecialBookScreen(state: AppState, config: BookConfig) {
    // With no shop selected the screen composes nothing and returns.
    val shop = state.shop ?: return
    /**
     * remember has no key, so the list is read once when the screen enters composition. After that
     * it changes only through reloadBooks after an add, a status change or a delete.
     */
    val entriesState = remember { mutableStateOf(state.db.listSpecialBooks(shop.id, config.kind)) }
    // Delegating to the same holder that the card classes receive means their `entries.value =
    // ...` writes recompose this screen too.
    var entries by entriesState
    var title by remember { mutableStateOf("") }
    // When the book offers fixed options, the first one is preselected. Otherwise `f1` starts
    // empty.
    var f1 by remember { mutableStateOf(config.f1Options?.firstOrNull().orEmpty()) }
    var f2 by remember { mutableStateOf("") }
    var f3 by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TopBar(config.title, onBack = { state.back() })
        ReadOnlyNote(state)
        Text(config.hint, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(8.dp))

        // Summary of the book's entries.
        config.summary(entries)?.let { sum ->
            Card(
                modifier = Modifier.padding(vertical = 4.dp),
                shape = MalyaarCardShape,
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
            ) {
                // The card appears only when the config's summary returns non-null. The summary is
                // recomputed from the current entries on every recomposition.
                Text(sum, Modifier.padding(12.dp), style = MaterialTheme.typography.bodyMedium)
            }
        }

        // `weight(1f)` gives the list whatever height the header and the form below leave, so the
        // input fields stay on screen however long the list grows.
        LazyColumn(Modifier.weight(1f)) {
            // One card per entry, keyed by its id; every item shares the null content type.
            items(
                entries.size,
                SpecialBookKeyAt({ (it as SpecialBookEntry).id }, entries) as (Int) -> Any,
                SpecialBookContentTypeAt(SpecialBookNullContentType, entries)
            ) { i -> SpecialBookItemContent(entries, config, state, shop, entriesState)(this, i) }
            // The placeholder replaces the list only when the book has no entries. It appears
            // after the last entry is deleted as well.
            if (entries.isEmpty()) item {
                Text("فعلاً چیزی ثبت نشده. شماکن اولین.", Modifier.padding(8.dp), color = ProfitGreen, style = MaterialTheme.typography.bodyMedium)
            }
        }

        // This is the only required field: saving stays disabled while it is blank.
        BigTextField(title, { title = it }, config.titleLabel)
        Spacer(Modifier.height(8.dp))

        // The `let` block ends with a `Row`, which returns `Unit` and never null. So the elvis
        // branch runs only when there are no options, and then shows a free-text field if
        // `f1Label` is set. With neither set, `f1` stays empty and is saved as an empty string.
        config.f1Options?.let { opts ->
            Text(config.f1Label.orEmpty(), style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                opts.forEach { opt ->
                    TextButton(onClick = { f1 = opt }, modifier = Modifier.heightIn(min = 48.dp)) {
                        // A filled dot marks the selected option and hollow dots mark the others,
                        // so the row works like a radio group.
                        Text((if (f1 == opt) "● " else "○ ") + opt)
                    }
                }
            }
        } ?: config.f1Label?.let {
            BigTextField(f1, { f1 = it }, it)
            Spacer(Modifier.height(8.dp))
        }

        config.f2Label?.let { BigTextField(f2, { f2 = it }, it); Spacer(Modifier.height(8.dp)) }
        config.f3Label?.let { BigTextField(f3, { f3 = it }, it); Spacer(Modifier.height(8.dp)) }
        config.amountLabel?.let {
            // Only digits are kept, and at most 9 of them, so the largest typed amount is
            // 999,999,999.
            BigTextField(amount, { amount = it.filter { c -> c.isDigit() }.take(9) }, it, numeric = true)
            Spacer(Modifier.height(8.dp))
        }
        config.noteLabel?.let { BigTextField(note, { note = it }, it); Spacer(Modifier.height(8.dp)) }

        // The message stays on screen until the next save sets another.
        msg?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium) }

        // Read-only mode disables saving regardless of what was typed.
        val valid = title.isNotBlank() && !state.readOnly
        BigButton("ثبت کن", onClick = {
            if (saving) return@BigButton
            saving = true
            val entry = SpecialBookEntry(
                shopId = shop.id,
                kind = config.kind,
                title = title.trim(),
                f1 = f1.trim(),
                f2 = f2.trim(),
                f3 = f3.trim(),
                amount = DariNumbers.parseAmount(amount),
                status = config.statuses.firstOrNull().orEmpty(),
                note = note.trim()
            )
            state.scope.launch(Dispatchers.IO) {
                // Order matters: the entry is stored before the audit row, and the form is reset
                // and the list reloaded only after that. Clearing saving here, after the database
                // work, is what lets the button accept the next tap.
                state.db.insertSpecialBook(entry)
                // The audit category is built from the kind: kind `"orders"` gives
                // `"special_orders"`. The detail joins the entry title and the book title.
                state.db.audit(shop.id, "special_${config.kind}", "added", "${entry.title} — ${config.title}")
                // Compose state is changed only from the main thread. The database writes above
                // run before this block.
                withContext(Dispatchers.Main) {
                    saving = false
                    // Every text field is cleared, but `f1` is handled separately below.
                    title = ""; f2 = ""; f3 = ""; amount = ""; note = ""
                    // A field with fixed options keeps its selection for the next entry
                    if (config.f1Options == null) f1 = ""
                    // `reloadBooks` queries the database from inside this main-thread block and
                    // hands the fresh list to `entries`.
                    reloadBooks(state, shop, config, books = { entries = it })
                    msg = "${config.title} انجام شد."
                }
            }
        }, enabled = valid, saving)
    }
}

/**
 * Builds the grey line under an entry's title from its non-empty parts, in this order: `f1`, `f2`,
 * `f3`, the amount, then the note. Example: `f1` "A", empty `f2` and `f3`, amount 500 and an empty
 * note give "A — " followed by the money-formatted 500 and " افغانی".
 */
private fun rowSubtitle(e: SpecialBookEntry): String? {
    val parts = buildList {
        if (e.f1.isNotEmpty()) add(e.f1)
        if (e.f2.isNotEmpty()) add(e.f2)
        if (e.f3.isNotEmpty()) add(e.f3)
        // Only a null amount is left out; an amount of zero is still shown.
        e.amount?.let { add(DariNumbers.money(it) + " افغانی") }
        if (e.note.isNotEmpty()) add(e.note)
    }
    // Returns null when every part is empty, so the card shows no subtitle instead of a blank one.
    return parts.joinToString(" — ").ifEmpty { null }
}

/**
 * Runs the query synchronously on the calling thread and passes the result to `books`. All callers
 * here call it from a main-thread context.
 */
private fun reloadBooks(
    state: AppState,
    shop: Shop,
    config: BookConfig,
    books: (List<SpecialBookEntry>) -> Unit
) = books(state.db.listSpecialBooks(shop.id, config.kind))

/** [reloadBooks] into the entries holder the list's pieces share. */
private fun reload(state: AppState, shop: Shop, config: BookConfig, entries: MutableState<List<SpecialBookEntry>>) =
    reloadBooks(state, shop, config) { entries.value = it }

/**
 * The menu book as a plain list with an in-memory bill: [MenuScreen] (Menu.kt), which the root
 * shows, also records the bill as a sale.
 */
@Composable
public fun MenuBookScreen(state: AppState) {
    // With no shop selected the screen composes nothing.
    val shop = state.shop ?: return
    // The menu is read once when the screen enters composition. It is read again only after an add
    // or a delete.
    var entries by remember { mutableStateOf(state.db.listSpecialBooks(shop.id, "menu")) }
    var name by remember { mutableStateOf("") }
    var price by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    // Items on the current bill.
    val bill = remember { mutableStateListOf<SpecialBookEntry>() }
    // The total is recomputed from the bill on every recomposition, and an item with no price
    // counts as 0. Example: items priced 50 and 120 give 170.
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

        // The bill card appears only once at least one item has been added.
        if (bill.isNotEmpty()) {
            Card(
                modifier = Modifier.padding(vertical = 4.dp),
                shape = MalyaarCardShape,
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
            ) {
                Column(Modifier.padding(12.dp)) {
                    bill.forEach { line ->
                        Text(
                            "${line.title} — ${DariNumbers.money(line.amount ?: 0L)} افغانی",
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    Text(
                        "جمع بیل: ${DariNumbers.money(billTotal)} افغانی",
                        style = MaterialTheme.typography.titleMedium
                    )
                    // Clearing empties only the in-memory bill; no menu entries are touched. The
                    // button is disabled while a menu save is running.
                    TextButton(
                        onClick = {
                            bill.clear()
                            msg = "بیل پاک شد."
                        },
                        enabled = !saving
                    ) { Text("بیل تازه") }
                }
            }
        }

        LazyColumn(Modifier.weight(1f)) {
            // Each row shows one menu entry with its price and creation date, plus a "+" button
            // that adds it to the bill.
            items(entries.size) { i ->
                val e = entries[i]
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // Deleting removes the entry from the database and rereads the whole menu.
                        // No audit row is written for it.
                        AuditRow(
                            title = e.title,
                            subtitle = DariNumbers.money(e.amount ?: 0L) + " افغانی",
                            trailing = DariNumbers.date(e.createdAt),
                            deleteAllowed = !state.readOnly,
                            onDelete = {
                                state.db.deleteSpecialBook(e.id)
                                entries = state.db.listSpecialBooks(shop.id, "menu")
                            }
                        )
                    }
                    // The same entry can be added more than once. Each copy appears as its own
                    // bill line and counts again in the total.
                    TextButton(onClick = { bill.add(e) }) { Text("+") }
                }
            }
            if (entries.isEmpty()) item {
                Text("فعلاً چیزی ثبت نشده. شماکن اولین.", Modifier.padding(8.dp), color = ProfitGreen, style = MaterialTheme.typography.bodyMedium)
            }
        }

        BigTextField(name, { name = it }, "نام غذا / نوشیدنی")
        Spacer(Modifier.height(8.dp))
        // Keeps only digits, at most 9 of them, as in the amount field of `SpecialBookScreen`.
        BigTextField(price, { price = it.filter { c -> c.isDigit() }.take(9) }, "قیمت (افغانی)", numeric = true)
        Spacer(Modifier.height(8.dp))

        msg?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium) }

        // A menu item needs a name and a price that parses to more than zero, so an empty price or
        // a price of "0" keeps the button disabled.
        val valid = name.isNotBlank() && (DariNumbers.parseAmount(price) ?: 0L) > 0L && !state.readOnly
        BigButton("به منو اضافه کن", onClick = {
            if (saving) return@BigButton
            saving = true
            val entry = SpecialBookEntry(
                shopId = shop.id,
                kind = "menu",
                title = name.trim(),
                amount = DariNumbers.parseAmount(price)
            )
            state.scope.launch(Dispatchers.IO) {
                // Same order as in SpecialBookScreen: store, audit, then reset and reload.
                state.db.insertSpecialBook(entry)
                // The audit category follows the `special_<kind>` pattern of the other books; the
                // detail is only the item name.
                state.db.audit(shop.id, "special_menu", "added", entry.title)
                saving = false
                name = ""; price = ""
                entries = state.db.listSpecialBooks(shop.id, "menu")
                msg = "به منو اضافه شد."
            }
        }, enabled = valid, saving)
    }
}

private suspend fun saveSpecialBookEntry(state: AppState, entry: SpecialBookEntry, config: BookConfig, busy: MutableState<Boolean>, title: MutableState<String>, f2: MutableState<String>, f3: MutableState<String>, amountText: MutableState<String>, note: MutableState<String>, f1: MutableState<String>, message: MutableState<String>, shop: Shop, entries: MutableState<List<SpecialBookEntry>>) {
    state.db.insertSpecialBook(entry)
    withContext(Dispatchers.Main) {
        busy.value = false
        title.value = ""
        f2.value = ""
        f3.value = ""
        amountText.value = ""
        note.value = ""
        // A field with fixed options keeps its selection for the next entry
        if (config.f1Options == null) f1.value = ""
        message.value = "ثبت شد."
        reload(state, shop, config, entries)
    }
}

/** List item of the special books screen: one card per entry. */
internal class SpecialBookItemContent(
    private val items: List<SpecialBookEntry>,
    private val config: BookConfig,
    private val state: AppState,
    private val shop: Shop,
    private val entries: MutableState<List<SpecialBookEntry>>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // `items` is the list captured when `SpecialBookScreen` composed, and `index` comes from
        // the lazy list's count of that same list, so the lookup stays in range.
        val entry = items[index]
        SectionCard(
            entry.title,
            rowSubtitle(entry)
        ) {
            // The card's action row gets the shared holder so its status and delete actions can
            // reload the list themselves.
            SpecialBookCardContent(config, state, entry, shop, entries)()
        }
    }
}

/** Action row of a special book card: status button or label, then the delete button. */
internal class SpecialBookCardContent(
    private val config: BookConfig,
    private val state: AppState,
    private val entry: SpecialBookEntry,
    private val shop: Shop,
    private val entries: MutableState<List<SpecialBookEntry>>
) {
    @Composable
    operator fun invoke() {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start) {
            // A book needs at least two statuses before its status can be cycled. With exactly
            // one, or none, the status is shown as plain text, and only when the entry has one.
            if (config.statuses.size > 1) {
                TextButton(
                    onClick = remember(config, entry, state, shop) {
                        // `remember` keeps one action object per key set, so a new object is built
                        // only when the config, the entry, the state or the shop changes.
                        StatusCycleAction(config, state, entry, shop, entries)
                    },
                    modifier = Modifier.heightIn(min = 48.dp),
                    enabled = !state.readOnly,
                    content = { StatusLabel(entry, config)(this) })
            } else if (entry.status.isNotEmpty()) {
                Text(
                    text = entry.status,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.primary)
            }
            // Delete is always offered but disabled in read-only mode, like the status button.
            TextButton(
                onClick = remember(state, entry, shop, config) {
                    SpecialBookDeleteClick(state, entry, shop, config, entries)
                },
                modifier = Modifier.heightIn(min = 48.dp),
                enabled = !state.readOnly) {
                Text("حذف")
            }
        }
    }
}

private class StatusCycleAction(private val config: BookConfig, private val state: AppState, private val entry: SpecialBookEntry, private val shop: Shop, private val entries: MutableState<List<SpecialBookEntry>>) : () -> Unit {
    override fun invoke() {
        val statuses = config.statuses
        // Moves to the next status, wrapping around; an unknown status starts at the first one
        val index = statuses.indexOf(entry.status).let { if (it < 0) 0 else it + 1 }
        // The modulo wraps the last status back to the first. Example: with 4 statuses, status
        // index 3 gives index 4, and 4 % 4 = 0.
        val next = statuses[index % statuses.size]
        // The status is written on the IO dispatcher, and the reload follows on the main thread.
        // Until the reload, the card still shows the old status.
        state.scope.launch(Dispatchers.IO) {
            state.db.updateSpecialBookStatus(entry.id, next)
            withContext(Dispatchers.Main) { reload(state, shop, config, entries) }
        }
    }
}

private class StatusLabel(private val entry: SpecialBookEntry, private val config: BookConfig) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // An entry with an empty status shows the book's first status. `first()` always finds an
        // element here, because this label is composed only when there are more than one status.
        Text(entry.status.ifEmpty { config.statuses.first() })
    }
}

/** Deletes a special book entry on the IO dispatcher, then reloads the list on the main thread. */
internal class SpecialBookDeleteClick(
    private val state: AppState,
    private val entry: SpecialBookEntry,
    private val shop: Shop,
    private val config: BookConfig,
    private val entries: MutableState<List<SpecialBookEntry>>
): () -> Unit {
    /**
     * Unlike an add, a delete writes no audit row.
     */
    override fun invoke() {
        state.scope.launch(Dispatchers.IO) {
            state.db.deleteSpecialBook(entry.id)
            withContext(Dispatchers.Main) {
                reload(state, shop, config, entries)
            }
        }
    }
}

/** Maps a list index to the key of the item at that index. */
internal class SpecialBookKeyAt(private val key: (Any?) -> Any?, private val items: List<*>): (Int) -> Any? {
    /**
     * `items` is the list captured at construction, so keys come from the entries that were shown
     * when the lazy list was composed. Lazy lists in Compose require each key to be unique within
     * the list.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}

/** Maps a list index to the content type of the item at that index. */
internal class SpecialBookContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<*>): (Int) -> Any? {
    /**
     * The result is passed straight to the lazy list as the content type of the item at that
     * index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/** Content type of a special book list item; always null. */
internal object SpecialBookNullContentType: (Any?) -> Any? {
    /**
     * Because every item returns the same value, the lazy list treats all entry cards as one type
     * when reusing compositions.
     */
    override fun invoke(item: Any?) = null
}

// ── Currency desk: buying and selling currency ──────────────────────────────

@Composable
public fun CurrencyDeskScreen(state: AppState) {
    // The two directions become the fixed `f1` options, and the summary matches on the same
    // strings.
    val directions = listOf("خرید", "فروش")
    SpecialBookScreen(
        state, BookConfig(
            kind = "currency",
            title = "دفتر ارزی",
            hint = "خرید و فروش ارز.",
            titleLabel = "ارز (مثلاً دالر)",
            f1Label = "جهت",
            f1Options = directions,
            f2Label = "مقدار ارز (مثلاً ۱۰۰)",
            f3Label = null,
            amountLabel = "مبلغ به افغانی",
            noteLabel = null,
            summary = { entries ->
                val bought = entries.filter { it.f1 == "خرید" }.sumOf { it.amount ?: 0L }
                val sold = entries.filter { it.f1 == "فروش" }.sumOf { it.amount ?: 0L }
                "خریدها: ${DariNumbers.money(bought)} افغانی — فروش‌ها: ${DariNumbers.money(sold)} افغانی"
            }
        )
    )
}

// ── Daily gold rate; the newest entry is shown on top ───────────────────────

@Composable
public fun GoldRateScreen(state: AppState) {
    // The karat labels become fixed `f1` options, so the first karat is preselected and kept
    // between saves. This book has no statuses, so its cards show no status control.
    val karats = listOf("۱۸ عیار", "۲۱ عیار", "۲۲ عیار", "۲۴ عیار")
    SpecialBookScreen(
        state, BookConfig(
            kind = "gold",
            title = "نرخ روز طلا",
            hint = "تازه‌ترین نرخ بالا می‌ماند.",
            titleLabel = "نوع طلا (مثلاً طلای ۱۸ عیار)",
            f1Label = "عیار",
            f1Options = karats,
            f2Label = null,
            f3Label = null,
            amountLabel = "نرخ فی گرام (افغانی)",
            noteLabel = "تاریخ (اختیاری)",
            summary = { entries ->
                entries.firstOrNull()?.let {
                    "آخرین نرخ: ${DariNumbers.money(it.amount ?: 0L)} افغانی فی گرام — ${it.title}" +
                        if (it.note.isNotEmpty()) " (${it.note})" else ""
                }
            }
        )
    )
}

// ── Orders: prepayments and delivery dates ──────────────────────────────────

@Composable
public fun OrdersScreen(state: AppState) {
    // The last status marks an order as finished. New orders start at the first one.
    val statuses = listOf("در انتظار", "در حال کار", "آماده", "تحویل شد")
    SpecialBookScreen(
        state, BookConfig(
            kind = "orders",
            title = "سفارش‌ها",
            hint = "پیش‌پرداخت و تاریخ تحویل.",
            titleLabel = "نام مشتری",
            f1Label = "سفارش (جنس / کار)",
            f1Options = null,
            f2Label = "تاریخ تحویل",
            f3Label = "قیمت کل (افغانی)",
            amountLabel = "پیش‌پرداخت (افغانی)",
            noteLabel = null,
            statuses = statuses,
            summary = { entries ->
                val total = entries.sumOf { it.amount ?: 0L }
                val open = entries.count { it.status != "تحویل شد" }
                "پیش‌پرداخت گرفته‌شده: ${DariNumbers.money(total)} افغانی — ${DariNumbers.toFa(open.toString())} سفارش باز است"
            }
        )
    )
}

// ── Service receipt: customer items left at the shop ────────────────────────

@Composable
public fun ServiceReceiptScreen(state: AppState) {
    // New receipts start at the first status, and only the last one ends a receipt.
    val statuses = listOf("در دکان", "آماده", "تحویل شد")
    SpecialBookScreen(
        state, BookConfig(
            kind = "receipt",
            title = "رسید تحویل",
            hint = "امانت مشتری.",
            titleLabel = "نام مشتری",
            f1Label = "جنس امانت",
            f1Options = null,
            f2Label = "تاریخ گرفتن",
            f3Label = "تاریخ تحویل",
            amountLabel = "کارمزد (افغانی)",
            noteLabel = null,
            statuses = statuses,
            summary = { entries ->
                val open = entries.count { it.status != "تحویل شد" }
                "${DariNumbers.toFa(open.toString())} جنس هنوز در دکان است"
            }
        )
    )
}

// ── Appointments: date and time ─────────────────────────────────────────────

@Composable
public fun AppointmentsScreen(state: AppState) {
    // With `amountLabel` null the form has no amount field, and the summary ignores amounts.
    val statuses = listOf("رزرو", "انجام شد", "لغو شد")
    SpecialBookScreen(
        state, BookConfig(
            kind = "appt",
            title = "نوبت‌ها",
            hint = "تاریخ و ساعت نوبت.",
            titleLabel = "نام مشتری",
            f1Label = "خدمت",
            f1Options = null,
            f2Label = "تاریخ",
            f3Label = "ساعت",
            amountLabel = null,
            noteLabel = null,
            statuses = statuses,
            summary = { entries ->
                val booked = entries.count { it.status == "رزرو" }
                "${DariNumbers.toFa(booked.toString())} نوبت رزرو است"
            }
        )
    )
}

// ── Memberships: monthly fee and renewal ────────────────────────────────────

@Composable
public fun MembershipScreen(state: AppState) {
    // Both `f1Label` and `f1Options` are null, so the form shows no `f1` field and every entry is
    // saved with an empty `f1`.
    val statuses = listOf("فعال", "تمام شد")
    SpecialBookScreen(
        state, BookConfig(
            kind = "member",
            title = "عضویت‌ها",
            hint = "حق ماهانه و تمدید.",
            titleLabel = "نام عضو",
            f1Label = null,
            f1Options = null,
            f2Label = "تاریخ تمدید",
            f3Label = null,
            amountLabel = "حق ماهانه (افغانی)",
            noteLabel = null,
            statuses = statuses,
            summary = { entries ->
                val active = entries.filter { it.status == "فعال" }
                val total = active.sumOf { it.amount ?: 0L }
                "${DariNumbers.toFa(active.size.toString())} عضو فعال — حق ماهانهٔ کل: ${DariNumbers.money(total)} افغانی"
            }
        )
    )
}

// ── Rooms: guests, nights and prepayment ────────────────────────────────────

@Composable
public fun RoomsScreen(state: AppState) {
    // `f2` holds the number of nights as free text, which the summary does not read.
    val statuses = listOf("پر", "خالی شد")
    SpecialBookScreen(
        state, BookConfig(
            kind = "room",
            title = "اتاق‌ها",
            hint = "مهمان، شب‌ها، پیش‌پرداخت.",
            titleLabel = "اتاق (شماره / نام)",
            f1Label = "نام مهمان",
            f1Options = null,
            f2Label = "چند شب",
            f3Label = "تاریخ ورود",
            amountLabel = "پیش‌پرداخت (افغانی)",
            noteLabel = null,
            statuses = statuses,
            summary = { entries ->
                val occ = entries.count { it.status == "پر" }
                val total = entries.filter { it.status == "پر" }.sumOf { it.amount ?: 0L }
                "${DariNumbers.toFa(occ.toString())} اتاق پر است — پیش‌پرداخت‌ها: ${DariNumbers.money(total)} افغانی"
            }
        )
    )
}

// ── Rentals: deposits, returns and lost items ───────────────────────────────

@Composable
public fun RentalsScreen(state: AppState) {
    // The price of a lost item is kept as free text in `f3` and is not summed.
    val statuses = listOf("کرایه شد", "برگشت", "گم شد")
    SpecialBookScreen(
        state, BookConfig(
            kind = "rental",
            title = "کرایه‌ها",
            hint = "بیعانه، برگشت، گم‌شده.",
            titleLabel = "جنس کرایه‌شده",
            f1Label = "نام مشتری",
            f1Options = null,
            f2Label = "تاریخ برگشت",
            f3Label = "قیمت جنس گم‌شده (اختیاری)",
            amountLabel = "بیعانه (افغانی)",
            noteLabel = null,
            statuses = statuses,
            summary = { entries ->
                val rented = entries.filter { it.status == "کرایه شد" }.sumOf { it.amount ?: 0L }
                val lost = entries.count { it.status == "گم شد" }
                "بیعانهٔ در دست: ${DariNumbers.money(rented)} افغانی" +
                    if (lost > 0) " — ${DariNumbers.toFa(lost.toString())} جنس گم شده" else ""
            }
        )
    )
}

// ── Driver ledger: fares and fuel costs kept apart ──────────────────────────

@Composable
public fun DriverScreen(state: AppState) {
    // The fare is entered in the amount field, and the fuel cost is typed into `f3` as free text.
    val statuses = listOf("ثبت شد", "تسویه شد")
    SpecialBookScreen(
        state, BookConfig(
            kind = "driver",
            title = "حساب راننده",
            hint = "کرایه و مصرف موتر جدا.",
            titleLabel = "نام راننده",
            f1Label = "سفر / مسیر",
            f1Options = null,
            f2Label = "تاریخ",
            f3Label = "مصرف موتر (افغانی)",
            amountLabel = "کرایهٔ سفر (افغانی)",
            noteLabel = null,
            statuses = statuses,
            summary = { entries ->
                val rent = entries.sumOf { it.amount ?: 0L }
                val fuel = entries.sumOf { DariNumbers.parseAmountInText(it.f3) ?: 0L }
                "کرایه‌ها: ${DariNumbers.money(rent)} افغانی — مصرف موتر: ${DariNumbers.money(fuel)} افغانی"
            }
        )
    )
}

// ── Second-hand goods: appraised value per item ─────────────────────────────

@Composable
public fun SecondHandScreen(state: AppState) {
    // The item's condition and description are free text in `f1` and `f2`. Only the status and the
    // appraised amount feed the summary.
    val statuses = listOf("در دکان", "فروخته شد")
    SpecialBookScreen(
        state, BookConfig(
            kind = "secondhand",
            title = "دست‌دوم",
            hint = "قیمت هر جنس جدا.",
            titleLabel = "نام جنس",
            f1Label = "وضعیت جنس (مثلاً خوب / متوسط)",
            f1Options = null,
            f2Label = "توضیح",
            f3Label = null,
            amountLabel = "قیمت کارشناسی (افغانی)",
            noteLabel = null,
            statuses = statuses,
            summary = { entries ->
                val inStock = entries.filter { it.status == "در دکان" }
                val total = inStock.sumOf { it.amount ?: 0L }
                "${DariNumbers.toFa(inStock.size.toString())} جنس در دکان — ارزش کارشناسی: ${DariNumbers.money(total)} افغانی"
            }
        )
    )
}
