/*
 * Runs a shop's cashbox screen: the expected cash, the shop's envelopes with fill and withdraw,
 * recent envelope moves, a new-expense form, the latest expenses and a counted close. Lists are
 * loaded from state.db into remembered MutableState holders and handed down to the pieces that
 * show or change them. Every write goes through a state.sync ...Offline call on Dispatchers.IO,
 * then switches to Main to clear its busy flag and inputs, set a message and re-read all four
 * lists through reload. The expected cash is not held in state; it is read from the db on each
 * composition. CashboxSimpleScreen does the same work with local delegated vars and its own local
 * reload.
 */
package com.raldavia.malyaar.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.raldavia.malyaar.data.CashboxClose
import com.raldavia.malyaar.data.Envelope
import com.raldavia.malyaar.data.EnvelopeMove
import com.raldavia.malyaar.data.Expense
import com.raldavia.malyaar.data.LocalDb
import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.util.DariNumbers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.math.abs

@Composable
fun CashboxScreen(state: AppState) {
    // With no shop selected nothing is drawn; every db and sync call below is keyed on shop.id.
    val shop = state.shop ?: return
    // The pieces below (envelope cards, transfer, expense form, close) write these through their
    // MutableState holders; reload refreshes the lists after each write.
    val expensesState = remember { mutableStateOf(state.db.listExpenses(shop.id)) }
    // The by delegates read the holders' values here, so a reload that replaces a list recomposes
    // whatever reads it in this body.
    val expenses by expensesState
    val envelopesState = remember { mutableStateOf(state.db.listEnvelopes(shop.id)) }
    val envelopes by envelopesState
    val moves = remember { mutableStateOf(state.db.listEnvelopeMoves(shop.id)) }
    val recentMoves by moves
    // A non-null value opens the transfer card for that envelope; the card's cancel and a
    // successful transfer set it back to null.
    val transferEnv = remember { mutableStateOf<Envelope?>(null) }
    val selectedEnvelope by transferEnv
    // true: fill the envelope from the cashbox, false: take money back out
    val transferFund = remember { mutableStateOf(true) }
    val transferAmount = remember { mutableStateOf("") }
    val category = remember { mutableStateOf("") }
    val amountText = remember { mutableStateOf("") }
    val countedText = remember { mutableStateOf("") }
    // One message holder is shared by transfer, expense and close outcomes, so the latest write's
    // outcome replaces the earlier one; CashboxFormContent is where it is shown.
    val message = remember { mutableStateOf<String?>(null) }
    val lastCloseState = remember { mutableStateOf(state.db.lastCashboxClose(shop.id)) }
    val lastClose by lastCloseState
    // Each busy flag is set before its write is launched and cleared on Main when it ends; the
    // click handlers return early while it is set, so a second tap during a write records nothing.
    val transferBusy = remember { mutableStateOf(false) }
    val expenseBusy = remember { mutableStateOf(false) }
    val closeBusyState = remember { mutableStateOf(false) }
    var closeBusy by closeBusyState
    // Read from the db on each composition, so it follows the holders a reload changes; the
    // transfer card and the close both use this composition's value.
    val expectedCashbox = state.db.expectedCashbox(shop.id)

    // closeBusy is set before launching so the button shows busy at once; the expected value
    // captured here is the figure shown to the user, and it is stored next to the counted amount.
    fun doClose(counted: Long) {
        closeBusy = true
        closeCashbox(state, shop, expectedCashbox, counted) { diff ->
                cashboxCloseDone(diff, closeBusyState, message, countedText, state, shop,
                    expensesState, envelopesState, moves, lastCloseState)
        }
    }

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        CashboxHeader(state, expectedCashbox, lastClose)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each card offers fill and withdraw; both open the transfer card below.
            items(envelopes.size, key = CashboxItemsKey<Envelope>({ it.id }, envelopes).invoke,
                contentType = CashboxItemsContentType<Envelope>(CashboxItemsNullContentType, envelopes).invoke) { i ->
                CashboxEnvelopeItem(i, envelopes, state, transferEnv, transferFund, transferAmount)
            }
        }

        Text("پر کردن از صندوق کم می\u200cکند؛ برداشتن برمی\u200cگرداند.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(12.dp))

        // The transfer card is shown only while an envelope is selected, between the envelope row
        // and the move list.
        selectedEnvelope?.let { envelope ->
            GroupCard {
                TransferCardContent(envelope, expectedCashbox, transferFund, transferAmount, state, shop, transferBusy,
                    message, transferEnv, expensesState, envelopesState, moves, lastCloseState)
            }
            Spacer(Modifier.height(12.dp))
        }

        EnvelopeMoves(recentMoves)

        Text("مصرف تازه", style = MaterialTheme.typography.titleLarge)
        GroupCard {
            CashboxFormContent(state, shop, amountText, category, message, expenseBusy,
                expensesState, envelopesState, moves, lastCloseState)
        }

        Spacer(Modifier.height(12.dp))
        // At most twenty expenses are listed.
        // Read here, not in the list's content, so a new expense recomposes the screen and
        // expectedCashbox follows it.
        val shown = expenses.take(20)
        // The screen scrolls as a whole; the expense list is at most a screen tall, so the close
        // card below it is reached by scrolling.
        LazyColumn(modifier = Modifier.heightIn(max = LocalConfiguration.current.screenHeightDp.dp)) {
            // Expenses are keyed by id; the key lambda casts because CashboxItemKey holds the list
            // as List<Any>.
            items(shown.size, key = CashboxItemKey({ (it as Expense).id }, shown),
                contentType = CashboxItemContentType(CashboxNullContentType, shown)) { i ->
                Row(modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(vertical = 4.dp)) {
                    CashboxExpenseItem(i, shown)
                }
            }
            // An empty expense list shows one placeholder item instead of rows.
            if (expenses.isEmpty()) item { EmptyState("در این دوره هنوز مصرفی ثبت نشده.") }
        }

        // The close card gets closeBusy as a plain value, so it recomposes when the flag changes;
        // doClose is the local function above.
        CashboxCloseCard(state, countedText, closeBusy) { doClose(it) }
    }
}

/** Title, the expected cash with the figures of the last close, and the envelopes' heading. */
@Composable
private fun CashboxHeader(state: AppState, expectedCashbox: Long, lastClose: CashboxClose?) {
        // Back navigation is left to state.back().
        TopBar("صندوق", onBack = { state.back() })
        ReadOnlyNote(state)

        GroupCard {
            Text("نقد صندوق:", style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The expected cash is shown emphasized, the same figure a close will store as
            // expected.
            MoneyText(expectedCashbox, emphasized = true)
            // Before the first close lastClose is null and the divider and summary line are left
            // out.
            lastClose?.let {
                GroupDivider()
                Text(
                    "آخرین بستن: مورد انتظار ${DariNumbers.money(it.expected)}، شمرده ${DariNumbers.money(it.counted)}، فرق ${DariNumbers.money(it.diff)}",
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }

        Spacer(Modifier.height(12.dp))
        Text("سه پاکت", style = MaterialTheme.typography.titleLarge)
}

/** The latest envelope moves; nothing is shown while there are none. */
@Composable
private fun EnvelopeMoves(recentMoves: List<EnvelopeMove>) {
        if (recentMoves.isNotEmpty()) {
            Text("جابه\u200cجایی\u200cهای پاکت", style = MaterialTheme.typography.titleLarge)
            GroupCard {
                // At most ten moves are listed, in the order the db returned them; a divider goes
                // between rows, never before the first.
                recentMoves.take(10).forEachIndexed { index, move ->
                    if (index > 0) GroupDivider()
                    Text("${DariNumbers.money(move.amount)} افغانی — از «${move.fromName}» به «${move.toName}»", style = MaterialTheme.typography.bodyLarge)
                }
            }
            Spacer(Modifier.height(12.dp))
        }
}

/** The close card: the counted amount is handed to [doClose] behind the auth gate. */
@Composable
private fun CashboxCloseCard(state: AppState, countedText: MutableState<String>, closeBusy: Boolean, doClose: (Long) -> Unit) {
        var closeCountedText by countedText
        Text("بستن صندوق", style = MaterialTheme.typography.titleLarge)
        GroupCard {
            // Input keeps digits only, at most nine, so the largest value, 999,999,999, fits a
            // Long.
            BigTextField(closeCountedText, { closeCountedText = it.filter(Char::isDigit).take(9) }, "تو چقدر شمردی؟ (افغانی)", true)
            Spacer(Modifier.height(8.dp))
            BigButton(
                "صندوق را ببند",
                {
                    // The text is parsed again at click time, and a click while a close is running
                    // does nothing.
                    val counted = DariNumbers.parseAmount(closeCountedText)
                    if (counted != null && !closeBusy) {
                        // doClose is passed as the callback to state.requestAuth rather than
                        // called here, so the close runs only through that gate.
                        state.requestAuth { doClose(counted) }
                    }
                },
                DariNumbers.parseAmount(closeCountedText) != null && !state.readOnly,
                closeBusy
            )
        }
}

/** Records a close of the cashbox at [counted], then hands the difference to [done] on Main. */
private fun closeCashbox(state: AppState, shop: Shop, expectedCashbox: Long, counted: Long, done: (Long) -> Unit) {
        // Counted minus expected: expected 5,000 and counted 4,800 give -200, counted 5,300 gives
        // +300.
        val diff = counted - expectedCashbox
        // The record is written on IO; done runs on Main because it writes Compose state.
        state.scope.launch(Dispatchers.IO) {
            state.sync.recordCashboxCloseOffline(
                shop.id, state.serverShopId, expectedCashbox, counted, diff
            )
            withContext(Dispatchers.Main) {
                done(diff)
            }
        }
}

/**
 * The first design of the cashbox screen: one move card with a fill/withdraw toggle, a labelled
 * expense and the close. The root shows [CashboxScreen].
 */
@Composable
fun CashboxSimpleScreen(state: AppState) {
    val shop = state.shop ?: return
    // Same data as CashboxScreen, held in local delegated vars that only this function and its
    // lambdas change.
    var expenses by remember { mutableStateOf(state.db.listExpenses(shop.id)) }
    var envelopes by remember { mutableStateOf(state.db.listEnvelopes(shop.id)) }
    var recentMoves by remember { mutableStateOf(state.db.listEnvelopeMoves(shop.id)) }
    var selectedEnvelope by remember { mutableStateOf<Envelope?>(null) }
    // true: fill the envelope from the cashbox, false: take money back out
    var fillMode by remember { mutableStateOf(true) }
    var moveAmountText by remember { mutableStateOf("") }
    var expenseLabel by remember { mutableStateOf("") }
    var expenseAmountText by remember { mutableStateOf("") }
    val countedText = remember { mutableStateOf("") }
    var closeCountedText by countedText
    var closeMessage by remember { mutableStateOf<String?>(null) }
    var lastClose by remember { mutableStateOf(state.db.lastCashboxClose(shop.id)) }
    var moveBusy by remember { mutableStateOf(false) }
    var expenseBusy by remember { mutableStateOf(false) }
    var closeBusy by remember { mutableStateOf(false) }
    val expectedCashbox = state.db.expectedCashbox(shop.id)

    // Re-reads all four lists; callers run it on Main after their write finishes.
    fun reload() {
        expenses = state.db.listExpenses(shop.id)
        envelopes = state.db.listEnvelopes(shop.id)
        recentMoves = state.db.listEnvelopeMoves(shop.id)
        lastClose = state.db.lastCashboxClose(shop.id)
    }

    // Same close path as CashboxScreen; on finish it clears busy and the counted text, sets a
    // balanced or difference message, and reloads.
    fun doClose(counted: Long) {
        closeBusy = true
        closeCashbox(state, shop, expectedCashbox, counted) { diff ->
                closeBusy = false
                closeMessage = if (diff == 0L) {
                    "صندوق متوازن است"
                } else {
                    "فرق ${DariNumbers.money(diff)} افغانی یادداشت شد"
                }
                closeCountedText = ""
                reload()
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        CashboxHeader(state, expectedCashbox, lastClose)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Items here have no key, so they are matched by position after a reload.
            items(envelopes) { envelope ->
                val isSelected = selectedEnvelope?.id == envelope.id
                // Selecting an envelope always starts in fill mode with an empty amount.
                TextButton(enabled = !state.readOnly, onClick = {
                    selectedEnvelope = envelope
                    fillMode = true
                    moveAmountText = ""
                }) {
                    // The selected envelope's label is bold, matched by id so it stays bold after
                    // a reload replaces the objects.
                    Text(
                        "${envelope.name} (${DariNumbers.money(envelope.balance)})",
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
        }

        Text("پر کردن از صندوق کم می\u200cکند؛ برداشتن برمی\u200cگرداند.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(12.dp))

        selectedEnvelope?.let { envelope ->
            GroupCard {
                Text("پاکت فعال: ${envelope.name}", style = MaterialTheme.typography.titleLarge)
                Text("بالانس: ${DariNumbers.money(envelope.balance)}", style = MaterialTheme.typography.bodyLarge)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = { fillMode = true }) {
                        Text("پر کردن", style = MaterialTheme.typography.bodyLarge, fontWeight = if (fillMode) FontWeight.Bold else FontWeight.Normal)
                    }
                    TextButton(onClick = { fillMode = false }) {
                        Text("برداشتن", style = MaterialTheme.typography.bodyLarge, fontWeight = if (!fillMode) FontWeight.Bold else FontWeight.Normal)
                    }
                }
                BigTextField(moveAmountText, { moveAmountText = it.filter(Char::isDigit).take(9) }, "چقدر؟ (افغانی)", true)
                Spacer(Modifier.height(8.dp))
                val amount = DariNumbers.parseAmount(moveAmountText)
                // Filling takes money out of the cashbox, so a fill cannot exceed the expected
                // cash; a withdrawal cannot exceed the envelope's balance.
                val valid = amount != null && amount > 0 && amount <= (if (fillMode) expectedCashbox else envelope.balance) && !state.readOnly
                BigButton("ثبت", {
                    if (amount != null && !moveBusy) {
                        moveBusy = true
                        // The mode is copied before launching so the direction recorded is the one
                        // shown at the tap, even if the toggle changes during the write.
                        val fill = fillMode
                        state.scope.launch(Dispatchers.IO) {
                            state.sync.recordEnvelopeTransferOffline(shop.id, state.serverShopId, envelope.id, amount, fill)
                            withContext(Dispatchers.Main) {
                                moveBusy = false
                                moveAmountText = ""
                                reload()
                                // The selection is taken again from the reloaded list so the card
                                // shows the new balance; if the id is gone the card closes.
                                selectedEnvelope = envelopes.firstOrNull { it.id == envelope.id }
                            }
                        }
                    }
                }, valid, moveBusy)
            }
            Spacer(Modifier.height(12.dp))
        }

        EnvelopeMoves(recentMoves)

        Text("مصرف تازه", style = MaterialTheme.typography.titleLarge)
        GroupCard {
            BigTextField(expenseLabel, { expenseLabel = it }, "شرح")
            BigTextField(expenseAmountText, { expenseAmountText = it.filter(Char::isDigit).take(9) }, "چقدر؟ (افغانی)", true)
            Spacer(Modifier.height(8.dp))
            val amount = DariNumbers.parseAmount(expenseAmountText)
            // An expense needs a non-blank label and an amount above zero.
            val valid = expenseLabel.isNotBlank() && amount != null && amount > 0 && !state.readOnly
            BigButton("ثبت", {
                if (amount != null && expenseLabel.isNotBlank() && !expenseBusy) {
                    expenseBusy = true
                    // The label is trimmed before the write; the blank check above already
                    // rejected all-space labels.
                    val label = expenseLabel.trim()
                    state.scope.launch(Dispatchers.IO) {
                        state.sync.recordExpenseOffline(shop.id, state.serverShopId, amount, label)
                        withContext(Dispatchers.Main) {
                            expenseBusy = false
                            expenseLabel = ""
                            expenseAmountText = ""
                            reload()
                        }
                    }
                }
            }, valid, expenseBusy)
            // The close outcome is shown inside the expense card on this screen.
            closeMessage?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, style = MaterialTheme.typography.bodyMedium)
            }
        }

        Spacer(Modifier.height(12.dp))
        // weight(1f) gives the list the column's remaining height, leaving room for the close card
        // below without scrolling the column.
        LazyColumn(modifier = Modifier.weight(1f)) {
            items(expenses.take(20)) { e ->
                Row(modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(vertical = 4.dp)) {
                    Text("${DariNumbers.money(e.amount)} افغانی — ${e.category}", style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                }
            }
            if (expenses.isEmpty()) item { EmptyState("در این دوره هنوز مصرفی ثبت نشده.") }
        }

        CashboxCloseCard(state, countedText, closeBusy) { doClose(it) }
    }
}

/**
 * Replaces all four holders with fresh db reads on the calling thread; every caller in this file
 * runs it on Main after a write.
 */
private fun reload(
    state: AppState,
    shop: Shop,
    expenses: MutableState<List<Expense>>,
    envelopes: MutableState<List<Envelope>>,
    moves: MutableState<List<EnvelopeMove>>,
    lastClose: MutableState<CashboxClose?>,
) {
        expenses.value = state.db.listExpenses(shop.id)
        envelopes.value = state.db.listEnvelopes(shop.id)
        moves.value = state.db.listEnvelopeMoves(shop.id)
        lastClose.value = state.db.lastCashboxClose(shop.id)
}
/**
 * Finishes a close on Main: clears busy and the counted text, sets the outcome message and reloads
 * so the header shows the new last close.
 */
private fun cashboxCloseDone(
    diff: Long,
    closeBusy: MutableState<Boolean>,
    message: MutableState<String?>,
    countedText: MutableState<String>,
    state: AppState,
    shop: Shop,
    expenses: MutableState<List<Expense>>,
    envelopes: MutableState<List<Envelope>>,
    moves: MutableState<List<EnvelopeMove>>,
    lastClose: MutableState<CashboxClose?>,
) {
    closeBusy.value = false
    // The message uses abs(diff) and picks its wording by sign: diff -200 gives 200 with the
    // shortage wording, +300 gives 300 with the surplus wording, 0 gives the balanced text.
    message.value = if (diff == 0L) "صندوق بسته شد — درست است."
    else "صندوق بسته شد — ${DariNumbers.money(abs(diff))} افغانی ${if (diff < 0) "کم" else "زیاد"} است؛ ثبت شد."
    countedText.value = ""
    reload(state, shop, expenses, envelopes, moves, lastClose)
}

@Composable
private fun LazyItemScope.CashboxExpenseItem(index: Int, items: List<Expense>) {
        // index comes from items(count) with count equal to this list's size, so it is always in
        // range.
        val ex = items[index]
        Text(
            "${DariNumbers.money(ex.amount)} افغانی — ${ex.category}",
            style = MaterialTheme.typography.bodyLarge,
        )
}

/**
 * Turns a key function and a list into an index-to-key lambda for items(count, key =); the invoke
 * property is what gets passed.
 */
private class CashboxItemsKey<T>(
    val key: (T) -> Any,
    val items: List<T>,
) {
    /**
     * A lambda property rather than a member function, so .invoke at the call site is a value of
     * type (Int) -> Any.
     */
    val invoke = cached@{ index: Int ->
        val item = items[index]
        key(item)
    }
}

/**
 * Same wrapping as CashboxItemsKey, for the contentType parameter.
 */
private class CashboxItemsContentType<T>(
    val contentType: (T) -> Any?,
    val items: List<T>,
) {
    val invoke = cached@{ index: Int ->
        val item = items[index]
        contentType(item)
    }
}

/**
 * Implements (Int) -> Any itself, so an instance is passed directly as the key; the list is typed
 * Any, so the key function must cast.
 */
private class CashboxItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/**
 * Content-type counterpart of CashboxItemKey, also passed directly.
 */
private class CashboxItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/**
 * Returns null for every item, so all items of a list share a single content type.
 */
private object CashboxItemsNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}

/**
 * Same as above, typed Nothing? for CashboxItemContentType.
 */
private object CashboxNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

@Composable
private fun LazyItemScope.CashboxEnvelopeItem(
    index: Int,
    items: List<Envelope>,
    state: AppState,
    transferEnv: MutableState<Envelope?>,
    transferFund: MutableState<Boolean>,
    transferAmount: MutableState<String>
) {
        val envelope = items[index]
        val outline =
            BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
        // Each envelope is drawn as an outlined card in the primary container color.
        Card(
            shape = MalyaarCardShape,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            border = outline,
        ) {
            EnvelopeCardContent(
                env = envelope,
                state = state,
                transferEnvState = transferEnv,
                transferFundState = transferFund,
                transferAmountState = transferAmount,
            )
        }
}

/** Card body for one envelope: name, balance and the two transfer buttons. */
@Composable
internal fun ColumnScope.EnvelopeCardContent(
    env: Envelope,
    state: AppState,
    transferEnvState: MutableState<Envelope?>,
    transferFundState: MutableState<Boolean>,
    transferAmountState: MutableState<String>,
) {
    // Name, then balance with the currency word, then the two buttons.
    Column(modifier = Modifier.padding(16.dp)) {
        Text(
            text = env.name,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = DariNumbers.money(env.balance) + " افغانی",
            style = MaterialTheme.typography.titleLarge,
        )
        Spacer(modifier = Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Opens the transfer form in "fund" mode: cashbox -> envelope.
            Button(
                onClick = {
                    transferEnvState.value = env
                    transferFundState.value = true
                    transferAmountState.value = ""
                },
                modifier = Modifier.heightIn(min = 48.dp),
                enabled = !state.readOnly,
                contentPadding = PaddingValues(10.dp, 0.dp),
            ) {
                Text("واریز")
            }
            // Opens the transfer form in "return" mode: envelope -> cashbox.
            Button(
                onClick = {
                    transferEnvState.value = env
                    transferFundState.value = false
                    transferAmountState.value = ""
                },
                modifier = Modifier.heightIn(min = 48.dp),
                enabled = !state.readOnly && env.balance > 0L,
                contentPadding = PaddingValues(10.dp, 0.dp),
            ) {
                Text("برداشت")
            }
        }
    }
}

@Composable
internal fun ColumnScope.TransferCardContent(
    env: Envelope,
    expected: Long,
    transferFund: MutableState<Boolean>,
    transferAmount: MutableState<String>,
    state: AppState,
    shop: Shop,
    transferBusy: MutableState<Boolean>,
    message: MutableState<String?>,
    transferEnv: MutableState<Envelope?>,
    expenses: MutableState<List<Expense>>,
    envelopes: MutableState<List<Envelope>>,
    moves: MutableState<List<EnvelopeMove>>,
    lastClose: MutableState<CashboxClose?>,
) {
    // Title and button label follow transferFund, so the card's buttons switch the direction in
    // place.
    Text(
        if (transferFund.value) "پر کردن پاکت «${env.name}» از صندوق"
        else "برداشتن از پاکت «${env.name}» به صندوق",
        style = MaterialTheme.typography.titleLarge,
    )
    // Shows the money the chosen direction draws from: the cashbox when filling, the envelope's
    // balance when withdrawing.
    Text(
        if (transferFund.value)
            "در صندوق ${DariNumbers.money(expected)} افغانی هست."
        else
            "در پاکت ${DariNumbers.money(env.balance)} افغانی هست.",
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(8.dp))
    // Same digits-only, nine-character limit as the other amount fields.
    BigTextField(
        transferAmount.value,
        { s ->
            transferAmount.value = s.filter { it.isDigit() }.take(9)
        },
        "مبلغ (افغانی)",
        true,
    )
    Spacer(Modifier.height(8.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        BigButton(
            if (transferFund.value) "به پاکت بفرست" else "به صندوق برگردان",
            remember(env, state, shop) {
                onClick@{
                    // Text that does not parse ends the click without touching busy.
                    val amount = DariNumbers.parseAmount(transferAmount.value) ?: return@onClick
                    val fund = transferFund.value
                    // A click during a running transfer is ignored; busy is set before the launch
                    // so a quick second tap is caught too.
                    if (transferBusy.value) return@onClick
                    transferBusy.value = true
                    state.scope.launch(Dispatchers.IO) {
                        // Runs on IO; runEnvelopeTransfer switches to Main itself before touching
                        // state.
                        runEnvelopeTransfer(
                            state,
                            shop,
                            env,
                            amount,
                            fund,
                            transferBusy,
                            message,
                            transferAmount,
                            transferEnv,
                            expenses,
                            envelopes,
                            moves,
                            lastClose,
                        )
                    }
                }
            },
            DariNumbers.parseAmount(transferAmount.value) != null && !state.readOnly,
            transferBusy.value,
            Modifier.weight(1f),
        )
        TextButton(
            onClick = remember {
                {
                    // Cancel closes the card and clears the amount; no write is made.
                    transferEnv.value = null
                    transferAmount.value = ""
                }
            },
            modifier = Modifier.heightIn(min = 48.dp),
            content = { Text("انصراف") },
        )
    }
}

/**
 * After confirm: offline-first write, then UI update on the main thread.
 */
internal suspend fun runEnvelopeTransfer(
    state: AppState,
    shop: Shop,
    target: Envelope,
    amt: Long,
    fund: Boolean,
    transferBusy: MutableState<Boolean>,
    message: MutableState<String?>,
    transferAmount: MutableState<String>,
    transferEnv: MutableState<Envelope?>,
    expenses: MutableState<List<Expense>>,
    envelopes: MutableState<List<Envelope>>,
    moves: MutableState<List<EnvelopeMove>>,
    lastClose: MutableState<CashboxClose?>,
) {
    // The sync layer returns a LocalDb.EnvelopeTransferResult, so a refused transfer comes back as
    // a value for handleTransferResult to show.
    val result = state.sync.recordEnvelopeTransferOffline(
        shop.id,
        state.serverShopId,
        target.id,
        amt,
        fund,
    )
    // All holder writes happen on Main.
    withContext(Dispatchers.Main) {
        handleTransferResult(
            result,
            fund,
            amt,
            target,
            transferBusy,
            message,
            transferAmount,
            transferEnv,
            state,
            shop,
            expenses,
            envelopes,
            moves,
            lastClose,
        )
    }
}

/**
 * Handles a result from an envelope-transfer mutation call, then reloads state.
 */
internal suspend fun handleTransferResult(
    result: LocalDb.EnvelopeTransferResult,
    fund: Boolean,
    amount: Long,
    target: Envelope,
    transferBusy: MutableState<Boolean>,
    message: MutableState<String?>,
    transferAmount: MutableState<String>,
    transferEnv: MutableState<Envelope?>,
    state: AppState,
    shop: Shop,
    expenses: MutableState<List<Expense>>,
    envelopes: MutableState<List<Envelope>>,
    moves: MutableState<List<EnvelopeMove>>,
    lastClose: MutableState<CashboxClose?>,
) {
    // Busy is cleared before the branch, so either outcome re-enables the button.
    transferBusy.value = false
    when (result) {
        is LocalDb.EnvelopeTransferResult.Ok -> {
            // On Ok the message names the amount and envelope in the direction used, then the
            // amount is cleared and the card closed.
            message.value = if (fund) {
                DariNumbers.money(amount) + " افغانی از صندوق به «" + target.name + "» رفت."
            } else {
                DariNumbers.money(amount) + " افغانی از «" + target.name + "» به صندوق برگشت."
            }
            transferAmount.value = ""
            transferEnv.value = null
        }
        is LocalDb.EnvelopeTransferResult.Error -> message.value = result.messageFa
    }
    // Reloads in both cases, so balances and moves match the db either way.
    reload(state, shop, expenses, envelopes, moves, lastClose)
}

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
    // The shared message holder is shown here, so transfer and close outcomes also appear in this
    // form.
    message.value?.let {
        Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
    }
    // Text that does not parse counts as 0, so the button stays off until the amount is above
    // zero.
    val enabled = (DariNumbers.parseAmount(amountText.value) ?: 0L) > 0L && !state.readOnly
    // Remembered per state and shop; amount and category are read from their holders when clicked.
    val cashSave: () -> Unit =
        remember(state, shop) {
            {
                val amt = DariNumbers.parseAmount(amountText.value)
                if (amt != null) {
                    // A blank category is saved under a default label instead of being rejected.
                    val cat = category.value.ifBlank { "متفرقه" }
                    if (!expenseBusy.value) {
                        expenseBusy.value = true
                        state.scope.launch(Dispatchers.IO) {
                            // Passes a fifth argument, the literal cash, which the simple screen's
                            // call leaves out.
                            state.sync.recordExpenseOffline(shop.id, state.serverShopId, amt, cat, "cash")
                            withContext(Dispatchers.Main) {
                                finishExpenseSave(expenseBusy, amountText, category, message, state, shop,
                                    expenses, envelopes, moves, lastClose)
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

/**
 * Runs on Main after an expense write: clears busy, both inputs and sets the saved message, then
 * reloads so the list and expected cash include the new expense.
 */
internal suspend fun finishExpenseSave(
    expenseBusy: MutableState<Boolean>,
    amountText: MutableState<String>,
    category: MutableState<String>,
    message: MutableState<String?>,
    state: AppState,
    shop: Shop,
    expenses: MutableState<List<Expense>>,
    envelopes: MutableState<List<Envelope>>,
    moves: MutableState<List<EnvelopeMove>>,
    lastClose: MutableState<CashboxClose?>,
) {
    expenseBusy.value = false
    amountText.value = ""
    category.value = ""
    message.value = "ثبت شد."
    reload(state, shop, expenses, envelopes, moves, lastClose)
}
