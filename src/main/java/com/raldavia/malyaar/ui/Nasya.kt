/*
 * Compose screens for a shop's credit ledger: a customer list with debounced search and customer
 * creation, and a per-customer page that records new credit, cash receipts and forgiven amounts.
 * Both screens read the shop from AppState and draw nothing when it is null. They query state.db
 * synchronously while composing and send every write through state.sync on Dispatchers.IO, then
 * switch to Dispatchers.Main to reset busy flags, clear inputs and re-read lists. A positive
 * balance means the customer owes the shop, a negative one that the shop owes the customer, and
 * each ledger write passes the balance expected afterwards. The later helpers repeat the credit,
 * receipt and forgiveness writes through MutableState holders, and small function classes supply
 * list item content, keys, content types and click handlers.
 */
package com.raldavia.malyaar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import com.raldavia.malyaar.data.Customer
import com.raldavia.malyaar.data.NasyaEntry
import com.raldavia.malyaar.data.NasyaLine
import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.util.DariNumbers
import com.raldavia.malyaar.util.Jalali
import com.raldavia.malyaar.util.MoneyMath
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lists the shop's customers with their balances and adds new ones. The customer list is read once
 * into remembered state and re-read only by reload after a successful add, while the shop-wide
 * total and each row's balance are queried again on every composition.
 */
@Composable
fun NasyaListScreen(state: AppState) {
    val shop = state.shop ?: return
    var customers by remember { mutableStateOf(state.db.listCustomers(shop.id)) }
    var search by remember { mutableStateOf("") }
    var debouncedSearch by remember { mutableStateOf("") }
    // Filter only after typing pauses for a moment
    LaunchedEffect(search) {
        // Each change to search cancels this effect and starts a new one, so debouncedSearch
        // changes only after 300 ms with no further typing; typing "abc" quickly applies just
        // "abc", not "a" or "ab".
        delay(300)
        debouncedSearch = search
    }
    var newName by remember { mutableStateOf("") }
    // Holds the duplicate-name question or the failure text; it is cleared only by a successful
    // add.
    var error by remember { mutableStateOf<String?>(null) }
    // Blocks a second launch while a write is running and drives the button's busy display.
    var busy by remember { mutableStateOf(false) }

    // Re-reads the list so a customer created by the write below appears with its assigned number.
    fun reload() {
        customers = state.db.listCustomers(shop.id)
    }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.Top) {
        TopBar("نسیه", { state.back() })
        ReadOnlyNote(state)
        Text(
            "باقی نسیه: ${DariNumbers.money(state.db.totalOwedToShop(shop.id))} افغانی",
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(8.dp))
        BigTextField(
            value = search,
            onValueChange = { search = it },
            label = "جست‌وجو",
        )
        Spacer(Modifier.height(8.dp))
        val filtered =
            customers.filter {
                // An empty query keeps every customer. Otherwise a customer matches on a name
                // substring, or when the query equals the whole number, in Latin digits or after
                // DariNumbers.toFa; for number 12, the query 1 matches only through the name,
                // never through the number.
                debouncedSearch.isEmpty() ||
                    it.name.contains(debouncedSearch) ||
                    it.number.toString() == debouncedSearch ||
                    DariNumbers.toFa(it.number.toString()) == debouncedSearch
            }
        LazyColumn(Modifier.weight(1f)) {
            items(filtered) { c ->
                val owed = state.db.customerBalance(shop.id, c.id)
                BigListItem(
                    right = "نفر ${DariNumbers.toFa(c.number.toString())}. ${c.name}",
                    left =
                        when {
                            // A negative balance shows with its sign dropped under the other
                            // label: for -150 the row shows 150 as owed to the customer.
                            owed > 0 -> "بدهکار: ${DariNumbers.money(owed)}"
                            owed < 0 -> "طلبکار: ${DariNumbers.money(-owed)}"
                            else -> "تسویه"
                        },
                    onClick = { state.openCustomer(c.id) },
                )
            }
            // Appended after the items, so it also shows when the shop has no customers at all.
            if (filtered.isEmpty()) {
                item {
                    Text(
                        "مشتری پیدا نشد.",
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.padding(top = 16.dp),
                    )
                }
            }
        }
        BigTextField(value = newName, onValueChange = { newName = it }, label = "نام مشتری جدید")
        Spacer(Modifier.height(8.dp))
        error?.let {
            Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
        }
        // The trimmed name is looked up before anything is written; a match stops the add and
        // shows the existing customer's number as a question. This lookup runs before the busy
        // test, on the thread that handles the click.
        BigButton(
            text = "مشتری جدید",
            enabled = newName.isNotBlank() && !state.readOnly,
            busy = busy,
            onClick = {
                val name = newName.trim()
                val dup = state.db.findCustomerByName(shop.id, name)
                if (dup != null) {
                    error =
                        "$name از پیش هست، نفر ${DariNumbers.toFa(dup.number.toString())}ام — همین است یا یکی دیگه؟"
                    return@BigButton
                }
                if (busy) return@BigButton
                busy = true
                state.scope.launch(Dispatchers.IO) {
                    // runCatching turns any exception from the write into onFailure, so the busy
                    // flag is always reset on one of the two paths.
                    runCatching {
                        // The number is given out and the row queued for sync in one place.
                        state.sync.recordCustomerOffline(shop.id, state.serverShopId, name)
                    }.onSuccess {
                        // UI state is written back on Main; the field is cleared only here, after
                        // the row exists.
                        withContext(Dispatchers.Main) {
                            busy = false
                            newName = ""
                            error = null
                            reload()
                        }
                    }.onFailure {
                        // newName is kept, so the same name can be retried with one tap.
                        withContext(Dispatchers.Main) {
                            busy = false
                            error = "ثبت مشتری انجام نشد."
                        }
                    }
                }
            },
        )
    }
}

/**
 * Shows one customer's balance and ledger rows and records new credit, cash receipts and
 * forgiveness. The balance is re-read from the database on every composition, and each write
 * computes the balance it passes from that value.
 */
@Composable
fun CustomerDetailScreen(state: AppState, customerId: Long) {
    val shop = state.shop ?: return
    // The customer is found in this shop's full list; an id not in the shop leaves the screen
    // empty.
    val customer = state.db.listCustomers(shop.id).firstOrNull { it.id == customerId } ?: return
    // Refreshed only by reload after a successful write.
    var entries by remember { mutableStateOf(state.db.listNasya(shop.id, customerId)) }
    var lineText by remember { mutableStateOf("") }
    var qtyText by remember { mutableStateOf("") }
    var amountText by remember { mutableStateOf("") }
    var dueText by remember { mutableStateOf("") }
    var payText by remember { mutableStateOf("") }
    var forgiveText by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    // Draft credit lines live only in this remembered state until saved; they are lost when the
    // screen leaves composition.
    var lines by remember { mutableStateOf(listOf<NasyaLine>()) }
    // Each section has its own busy flag, so a running receipt write does not block the credit or
    // forgiveness buttons.
    var lineBusy by remember { mutableStateOf(false) }
    var payBusy by remember { mutableStateOf(false) }
    var forgiveBusy by remember { mutableStateOf(false) }

    fun reload() {
        entries = state.db.listNasya(shop.id, customerId)
    }

    // Every write below captures this value from the composition that built its click handler.
    val balance = state.db.customerBalance(shop.id, customerId)

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.Top) {
        TopBar("${customer.name} — نفر ${DariNumbers.toFa(customer.number.toString())}ام", { state.back() })
        ReadOnlyNote(state)
        Text(
            text =
                when {
                    // For a balance of -200 the second branch shows 200 as owed by the shop.
                    balance > 0 -> "باقی بدهکار است: ${DariNumbers.money(balance)} افغانی"
                    balance < 0 -> "دکان به او ${DariNumbers.money(-balance)} افغانی بدهکار است"
                    else -> "تسویه است"
                },
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineMedium,
        )
        Spacer(Modifier.height(12.dp))
        // Sums the totals of entries whose kind is the forgiveness kind written below; the line is
        // hidden while that sum is zero.
        val forgiven = entries.filter { it.kind == "بخشیده" }.sumOf { it.total }
        if (forgiven > 0) {
            Text(
                "بخشیده‌شده: ${DariNumbers.money(forgiven)} افغانی",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(12.dp))
        }
        message?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.height(8.dp))
        }

        Text("قرض تازه", style = MaterialTheme.typography.titleLarge)
        GroupCard {
            Text("چی گرفت؟ (نام شیء / خدمت)", style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(8.dp))
            BigTextField(
                value = lineText,
                onValueChange = { lineText = it },
                label = "نام شيء / خدمت",
            )
            Spacer(Modifier.height(8.dp))
            BigTextField(
                value = qtyText,
                onValueChange = { qtyText = MoneyMath.sanitizeDecimalInput(it, 8) },
                label = "چقدر",
                numeric = true,
            )
            Spacer(Modifier.height(8.dp))
            BigTextField(
                value = amountText,
                // Digits only, at most nine of them
                onValueChange = { amountText = it.filter { c -> c.isDigit() }.take(9) },
                label = "قیمت کل (افغانی)",
                numeric = true,
            )
            Spacer(Modifier.height(8.dp))
            // A blank quantity counts as 1. The line total is parsed again on click, so an
            // unparsable amount adds nothing.
            BigOutlineButton(
                text = "افزودن",
                enabled = lineText.isNotBlank() && DariNumbers.parseAmount(amountText) != null && !state.readOnly,
                busy = false,
                onClick = {
                    val qt = if (qtyText.isBlank()) 1.0 else MoneyMath.parseDecimal(qtyText)
                    val tot = DariNumbers.parseAmount(amountText)
                    // A line needs a quantity that parses and is above zero, and a total of at
                    // least one. Otherwise nothing is added and the message is shown.
                    if (qt == null || qt <= 0.0 || tot == null || tot <= 0L) {
                        // A quantity of 0, or an amount field holding only zeros, ends here and
                        // leaves the draft lines as they were.
                        message = "جنس، چقدر و قیمت کل را درست بده."
                        return@BigOutlineButton
                    }
                    lines = lines + NasyaLine(lineText.trim(), qt, tot)
                    lineText = ""
                    qtyText = ""
                    amountText = ""
                    message = null
                },
            )
            // Tapping a draft row removes it; List minus drops only the first element equal to it,
            // so two equal lines need two taps.
            lines.forEach { line ->
                BigListItem(
                    right = "${DariNumbers.toFa(MoneyMath.formatQty(line.qty))} ${line.item}",
                    left = "${DariNumbers.money(line.lineTotal)} افغانی",
                    onClick = { lines = lines - line },
                )
            }
            Spacer(Modifier.height(8.dp))
            // For draft lines of 250 and 50 this is 300, and the save button stays disabled while
            // it is 0.
            val total = lines.sumOf { it.lineTotal }
            Text(
                "بدهکار تازه: ${DariNumbers.money(total)} افغانی",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(8.dp))
            // Free text stored with the entry; it is trimmed only when saved.
            BigTextField(value = dueText, onValueChange = { dueText = it }, label = "که می‌دهد؟ (اختیاری)")
            Spacer(Modifier.height(8.dp))
            // The draft lines and due text are captured before launching, so edits made while the
            // write runs do not change what is saved. The due text is trimmed.
            BigButton(
                text = "ثبت نسیه",
                enabled = total > 0 && !state.readOnly,
                busy = lineBusy,
                onClick = {
                    if (lineBusy) return@BigButton
                    lineBusy = true
                    val snapshot = lines
                    val cleanDue = dueText.trim()
                    state.scope.launch(Dispatchers.IO) {
                        // Writes a credit entry with the captured lines, their total and balance
                        // plus total as the new balance: with a balance of 100 and a total of 300,
                        // 400 is passed. Both numbers come from the composition that built this
                        // handler.
                        runCatching {
                            state.sync.recordNasyaOffline(
                                shop.id, state.serverShopId, customerId, "برد",
                                snapshot, total, balance + total, cleanDue,
                            )
                        }.onSuccess {
                            // Clears the whole draft and shows the expected balance; the headline
                            // balance updates on the next composition from the database.
                            withContext(Dispatchers.Main) {
                                lineBusy = false
                                lines = emptyList()
                                lineText = ""
                                qtyText = ""
                                amountText = ""
                                dueText = ""
                                message = "قرض ثبت شد. باقی: ${DariNumbers.money(balance + total)} افغانی"
                                reload()
                            }
                        }.onFailure {
                            // The draft lines and fields are kept so the save can be retried.
                            withContext(Dispatchers.Main) {
                                lineBusy = false
                                message = "ثبت قرض انجام نشد."
                            }
                        }
                    }
                },
            )
        }

        Spacer(Modifier.height(16.dp))
        Text("رسید", style = MaterialTheme.typography.titleLarge)
        GroupCard {
            BigTextField(
                value = payText,
                // Only digits are kept, at most nine of them.
                onValueChange = { payText = it.filter { c -> c.isDigit() }.take(9) },
                label = "چقدر پرداخت کرد؟ (افغانی)",
                numeric = true,
            )
            Spacer(Modifier.height(8.dp))
            // Receipts are not capped by the balance and stay enabled at zero or below: with a
            // balance of 300, a receipt of 500 passes -200, after which the shop owes 200.
            BigButton(
                text = "وصول نقدی",
                enabled = !state.readOnly,
                busy = payBusy,
                onClick = {
                    val amount = DariNumbers.parseAmount(payText)
                    if (amount != null && amount > 0) {
                        // The busy test comes after validation, so an invalid amount still shows
                        // its message while a write runs.
                        if (payBusy) return@BigButton
                        payBusy = true
                        state.scope.launch(Dispatchers.IO) {
                            // A receipt is saved as one line with quantity 1 and the amount as its
                            // total, an empty due text and the amount again as the last argument.
                            runCatching {
                                state.sync.recordNasyaOffline(
                                    shop.id, state.serverShopId, customerId, "رسید",
                                    listOf(NasyaLine("رسید نقدی", 1.0, amount)), amount, balance - amount, "", amount,
                                )
                            }
                                .onSuccess {
                                    withContext(Dispatchers.Main) {
                                        payBusy = false
                                        payText = ""
                                        // An exact 0 shows the settled text; with a balance of 500
                                        // and a receipt of 200 the message shows 300.
                                        val remainder = balance - amount
                                        message =
                                            if (remainder == 0L) {
                                                "تسویه شد."
                                            } else {
                                                "وصول ثبت شد. باقی: ${DariNumbers.money(remainder)} افغانی"
                                            }
                                        reload()
                                    }
                                }.onFailure {
                                    // payText is kept so the receipt can be retried.
                                    withContext(Dispatchers.Main) {
                                        payBusy = false
                                        message = "ثبت وصول انجام نشد."
                                    }
                                }
                        }
                    } else {
                        // Reached for an empty field or an amount of zero.
                        message = "مبلغ درست نیست."
                    }
                },
            )
        }

        Spacer(Modifier.height(16.dp))
        Text("بخشیده", style = MaterialTheme.typography.titleLarge)
        GroupCard {
            Text("از بدهی کم می‌شود، پولی نمی‌رسد.", style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(8.dp))
            // Same digit rule as the receipt field, written as a function reference.
            BigTextField(
                value = forgiveText,
                onValueChange = { forgiveText = it.filter(Char::isDigit).take(9) },
                label = "چقدر می‌بخشی؟ (افغانی)",
                numeric = true,
            )
            Spacer(Modifier.height(8.dp))
            // Enabled only while the customer owes the shop something.
            BigOutlineButton(
                text = "بخشیده",
                enabled = !state.readOnly && balance > 0,
                busy = forgiveBusy,
                onClick = {
                    val amount = DariNumbers.parseAmount(forgiveText)
                    if (amount == null || amount <= 0) {
                        // With a balance of 500, an amount of 600 takes the next branch and names
                        // 500; exactly 500 is accepted and settles the balance to 0.
                        message = "مبلغ درست نیست."
                    } else if (amount > balance) {
                        message = "بیشتر از بدهی است — بدهی ${DariNumbers.money(balance)} افغانی است."
                    } else {
                        if (forgiveBusy) return@BigOutlineButton
                        forgiveBusy = true
                        state.scope.launch(Dispatchers.IO) {
                            runCatching {
                                // Saved like a receipt, as a single line with the forgiveness
                                // kind, so it lowers the balance without a cash line.
                                state.sync.recordNasyaOffline(
                                    shop.id, state.serverShopId, customerId, "بخشیده",
                                    listOf(NasyaLine("بخشیده", 1.0, amount)), amount, balance - amount, "", amount,
                                )
                            }
                                .onSuccess {
                                    withContext(Dispatchers.Main) {
                                        forgiveBusy = false
                                        forgiveText = ""
                                        // Shows both the forgiven amount and the remainder,
                                        // computed from the captured balance.
                                        message =
                                            "بخشیده شد: ${DariNumbers.money(amount)} افغانی — " +
                                                "باقی: ${DariNumbers.money(balance - amount)} افغانی"
                                        reload()
                                    }
                                }.onFailure {
                                    withContext(Dispatchers.Main) {
                                        forgiveBusy = false
                                        message = "بخشش ثبت نشد."
                                    }
                                }
                        }
                    }
                },
            )
        }

        Spacer(Modifier.height(16.dp))
        Text("ردیف‌ها", style = MaterialTheme.typography.titleLarge)
        // Date and due text are joined and trimmed, so an empty due text leaves no stray space.
        // The list is at most a screen tall and scrolls within the scrolling screen.
        LazyColumn(Modifier.heightIn(max = LocalConfiguration.current.screenHeightDp.dp)) {
            // Rows appear in the order listNasya returns them, each showing its kind and total.
            items(entries) {
                BigListItem(
                    right = "${DariNumbers.date(it.createdAt)} ${it.dueText}".trim(),
                    left = "${it.kind} ${DariNumbers.money(it.total)} افغانی",
                )
            }
            // Shown when the customer has no entries yet.
            if (entries.isEmpty()) {
                item {
                    Text("هنوز ردیفی نیست.", style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(top = 16.dp))
                }
            }
        }
    }
}

/**
 * Saves a credit entry from MutableState holders and then resets them, for callers that keep the
 * credit form's state in holders. The new balance passed is balance plus total, as on the detail
 * screen.
 */
private suspend fun recordNasyaEntry(
    state: AppState,
    shop: Shop,
    customerId: Long,
    total: Long,
    balance: Long,
    lines: androidx.compose.runtime.MutableState<List<NasyaLine>>,
    dueText: androidx.compose.runtime.MutableState<String>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    message: androidx.compose.runtime.MutableState<String?>,
    entries: androidx.compose.runtime.MutableState<List<NasyaEntry>>,
) {
    // Reads lines.value and dueText.value when this call runs on the IO dispatcher, not at the
    // click, and passes the due text untrimmed.
    state.sync.recordNasyaOffline(
        shop.id,
        state.serverShopId,
        customerId,
        "برد",
        lines.value,
        total,
        balance + total,
        dueText.value,
    )
    // The reset runs only after recordNasyaOffline returns. The message gives today's Jalali date
    // with weekday and the current time, and the entries list is re-read.
    withContext(Dispatchers.Main) {
        busy.value = false
        lines.value = emptyList()
        dueText.value = ""
        message.value = "اضافه شد — ${Jalali.today().withWeekday()}، ${Jalali.nowTime()}"
        reloadEntries(state, shop, customerId, entries)
    }
}

/**
 * Holds the credit form's state as MutableState holders and draws it inside a ColumnScope: item,
 * quantity and total fields, the draft lines with their sum, the due text and a save button that
 * hands off to recordNasyaEntry. The balance passed in is fixed for the life of the instance.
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
        // Quantity and total share one row, each taking half the width through weight(1f).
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
        // Enabled whenever the app is not read-only; all checks happen on click, and a blank
        // quantity is parsed as typed, with no default of 1.
        BigOutlineButton(
            "این خط را اضافه کن",
            enabled = !state.readOnly,
            onClick = {
                val qt = MoneyMath.parseDecimal(qtyText.value)
                val tot = DariNumbers.parseAmount(totalText.value)
                when {
                    // Any failing field shows the same message and keeps the inputs, so they can
                    // be corrected.
                    item.value.isBlank() || qt == null || qt <= 0.0 || tot == null || tot <= 0L ->
                        message.value = "جنس، چقدر و قیمت کل را درست بده."
                    else -> {
                        // Only a valid line clears the three fields, ready for the next line.
                        lines.value = lines.value + NasyaLine(item.value.trim(), qt, tot)
                        item.value = ""
                        qtyText.value = ""
                        totalText.value = ""
                        message.value = null
                    }
                }
            },
        )
        // The draft and its sum appear only once a line exists. Quantities go through
        // Double.toString, so a quantity of 2 reaches DariNumbers.toFa as "2.0", unlike the
        // formatQty used on the detail screen.
        if (lines.value.isNotEmpty()) {
            GroupDivider()
            lines.value.forEach { line ->
                Text(
                    "${DariNumbers.toFa(line.qty.toString())} ${line.item} — ${DariNumbers.money(line.lineTotal)} افغانی",
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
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
        // The total is summed at click time from the current lines, and the busy test stops a
        // second launch while a save runs.
        BigButton(
            "به دفتر اضافه کن",
            enabled = lines.value.isNotEmpty() && !state.readOnly,
            busy = busy.value,
            onClick = {
                val grand = lines.value.sumOf { it.lineTotal }
                if (busy.value) return@BigButton
                busy.value = true
                state.scope.launch(Dispatchers.IO) {
                    recordNasyaEntry(
                        state = state,
                        shop = shop,
                        customerId = customerId,
                        total = grand,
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

/**
 * Payment card: amount field plus a button that records the payment offline.
 */
@Composable
internal fun ColumnScope.PayCardContent(
    state: AppState,
    shop: Shop,
    customerId: Long,
    balance: Long,
    payText: MutableState<String>,
    payBusy: MutableState<Boolean>,
    message: MutableState<String?>,
    entries: MutableState<List<NasyaEntry>>
) {
        // Only digits are kept, at most nine of them.
        BigTextField(payText.value, { payText.value = it.filter { c -> c.isDigit() }.take(9) },
            "چقدر رسید؟ (افغانی)", numeric = true)
        Spacer(Modifier.height(8.dp))
        // An amount must parse and be above zero; the busy test then stops a second launch, and
        // invalid input sets the message instead.
        BigOutlineButton("رسید کن", {
            val amount = DariNumbers.parseAmount(payText.value)
            if (amount != null && amount > 0) {
                if (!payBusy.value) {
                    payBusy.value = true
                    state.scope.launch(Dispatchers.IO) {
                        // Same receipt write as on the detail screen: one cash line, the amount as
                        // total, balance minus amount as the new balance.
                        state.sync.recordNasyaOffline(shop.id, state.serverShopId, customerId, "رسید", listOf(NasyaLine("رسید نقدی", 1.0, amount)), amount, balance - amount, "", amount)
                        withContext(Dispatchers.Main) {
                            // The receipt step is built on Main after the write returns, with an
                            // amount already checked non-null and above zero.
                            PaymentReceipt(amount, payBusy, payText, message, state, shop, customerId, entries).run()
                        }
                    }
                }
            } else {
                message.value = "مبلغ درست نیست."
            }
        }, enabled = !state.readOnly, busy = payBusy.value)
}

/**
 * Finishes a receipt on the main thread: frees the button, clears the field, shows the amount and
 * re-reads the entries.
 */
private class PaymentReceipt(
    private val amount: Long?,
    private val payBusy: MutableState<Boolean>,
    private val payText: MutableState<String>,
    private val message: MutableState<String?>,
    private val state: AppState,
    private val shop: Shop,
    private val customerId: Long,
    private val entries: MutableState<List<NasyaEntry>>,
) {
    fun run() {
        payBusy.value = false
        payText.value = ""
        // The !! holds for the shown caller, which passes an amount checked non-null before
        // building this object.
        message.value = "رسید شد — ${DariNumbers.money(amount!!)} افغانی."
        reloadEntries(state, shop, customerId, entries)
    }
}

/**
 * Records a forgiven amount and then resets the forgiveness inputs. It switches to IO for the
 * write and to Main for the reset itself, so it can be called from any dispatcher. It does no
 * range check: the caller must keep the amount between 1 and the balance, and with a balance of
 * 500 and an amount of 200 it passes 300.
 */
internal suspend fun recordForgiveness(
    state: AppState,
    shop: Shop,
    customerId: Long,
    amount: Long,
    balance: Long,
    forgiveBusy: MutableState<Boolean>,
    forgiveText: MutableState<String>,
    message: MutableState<String>,
    entries: MutableState<List<NasyaEntry>>
) {
    withContext(Dispatchers.IO) {
        state.sync.recordNasyaOffline(shop.id, state.serverShopId, customerId, "بخشیده", listOf(NasyaLine("بخشیده", 1.0, amount)), amount, balance - amount, "", amount)
    }
    // Runs only after the write returns, then shows the forgiven amount and re-reads the entries.
    withContext(Dispatchers.Main) {
        forgiveBusy.value = false
        forgiveText.value = ""
        message.value = "بخشیده شد — ${DariNumbers.money(amount)} افغانی."
        reloadEntries(state, shop, customerId, entries)
    }
}

/**
 * Draws the customer at a list index as a SectionCard, as a class that fits the (LazyItemScope,
 * Int) item content slot. Each composition reads that customer's balance from the database.
 */
private class NasyaListItemContent(
    private val items: List<Customer>,
    private val state: AppState,
    private val shop: Shop,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or the lookup throws.
        val item = items[index]
        val balance = state.db.customerBalance(shop.id, item.id)
        // A positive balance shows just the amount, a negative one shows what the shop owes with
        // the sign dropped, and zero shows as settled.
        val status = when {
            balance > 0 -> DariNumbers.money(balance) + " افغانی"
            balance < 0 -> "دکان " + DariNumbers.money(-balance) + " افغانی بدهکار است"
            else -> "تسویه است"
        }
        val sub = "نفر ${DariNumbers.toFa(item.number.toString())}ام — $status"
        // Keyed on state and the customer, so the same click handler instance is kept across
        // recompositions until either changes.
        val openCustomer = remember(state, item) { NasyaCustomerClick(state, item) }
        SectionCard(item.name, sub, onClick = openCustomer)
    }
}

/**
 * Turns a list index into an item key by applying key to the item at that index; key must return a
 * non-null value.
 */
private class NasyaListItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/**
 * Turns a list index into a content type by applying contentType to the item at that index; null
 * is allowed.
 */
private class NasyaListItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/** Default per-item value for the list: always null. */
private class NasyaListItemsDefaultKey : (Any?) -> Any? {
    /**
     * Its (Any?) -> Any? type fits the contentType parameter of NasyaListItemsContentType, but not
     * the key of NasyaListItemsKey, which must return a non-null Any.
     */
    override fun invoke(p1: Any?): Any? = null
}

/** Reads the customer's entries again into [entries]. */
private fun reloadEntries(state: AppState, shop: Shop, customerId: Long, entries: MutableState<List<NasyaEntry>>) {
    entries.value = state.db.listNasya(shop.id, customerId)
}

/** Opens the customer's page. */
private class NasyaCustomerClick(private val state: AppState, private val customer: Customer) : () -> Unit {
    override fun invoke() = state.openCustomer(customer.id)
}
