package com.raldavia.malyaar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.raldavia.malyaar.data.Envelope
import com.raldavia.malyaar.util.DariNumbers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun CashboxScreen(state: AppState) {
    // Without a shop, nothing is rendered and nothing is loaded.
    val shop = state.shop ?: return
    var expenses by remember { mutableStateOf(state.db.listExpenses(shop.id)) }
    var envelopes by remember { mutableStateOf(state.db.listEnvelopes(shop.id)) }
    var recentMoves by remember { mutableStateOf(state.db.listEnvelopeMoves(shop.id)) }
    var selectedEnvelope by remember { mutableStateOf<Envelope?>(null) }
    // true: fill the envelope from the cashbox, false: take money back out
    var fillMode by remember { mutableStateOf(true) }
    var moveAmountText by remember { mutableStateOf("") }
    var expenseLabel by remember { mutableStateOf("") }
    var expenseAmountText by remember { mutableStateOf("") }
    var closeCountedText by remember { mutableStateOf("") }
    var closeMessage by remember { mutableStateOf<String?>(null) }
    var lastClose by remember { mutableStateOf(state.db.lastCashboxClose(shop.id)) }
    var moveBusy by remember { mutableStateOf(false) }
    var expenseBusy by remember { mutableStateOf(false) }
    var closeBusy by remember { mutableStateOf(false) }
    // Not remembered, so it is recomputed on every recomposition and picks up new fills,
    // withdrawals and expenses after reload().
    val expectedCashbox = state.db.expectedCashbox(shop.id)

    // Refreshes every list read from the database. It must run on Main after each write so the
    // screen and expectedCashbox agree.
    fun reload() {
        expenses = state.db.listExpenses(shop.id)
        envelopes = state.db.listEnvelopes(shop.id)
        recentMoves = state.db.listEnvelopeMoves(shop.id)
        lastClose = state.db.lastCashboxClose(shop.id)
    }

    fun doClose(counted: Long) {
        closeBusy = true
        // Positive means more cash was counted than expected, negative means less; counted 4500
        // against expected 5000 gives -500. Zero shows the balanced message.
        val diff = counted - expectedCashbox
        // The close is written on the IO dispatcher. The busy flag and the message are set back on
        // Main, because they are Compose state.
        state.scope.launch(Dispatchers.IO) {
            state.sync.recordCashboxCloseOffline(
                shop.id, state.serverShopId, expectedCashbox, counted, diff
            )
            withContext(Dispatchers.Main) {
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
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        TopBar("صندوق", onBack = { state.back() })
        ReadOnlyNote(state)

        GroupCard {
            Text("نقد صندوق:", style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
            MoneyText(expectedCashbox, emphasized = true)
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
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            items(envelopes) { envelope ->
                val isSelected = selectedEnvelope?.id == envelope.id
                // Picking an envelope always starts in fill mode with an empty amount, so an
                // amount typed for another envelope is not reused.
                TextButton(enabled = !state.readOnly, onClick = {
                    selectedEnvelope = envelope
                    fillMode = true
                    moveAmountText = ""
                }) {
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
                // Only digits are kept, at most nine, so the parsed amount stays within
                // 999,999,999.
                BigTextField(moveAmountText, { moveAmountText = it.filter(Char::isDigit).take(9) }, "چقدر؟ (افغانی)", true)
                Spacer(Modifier.height(8.dp))
                val amount = DariNumbers.parseAmount(moveAmountText)
                // Filling takes money out of the cashbox, so a fill cannot exceed the expected
                // cash. Withdrawals have no upper bound here.
                val valid = amount != null && amount > 0 && (!fillMode || amount <= expectedCashbox) && !state.readOnly
                BigButton("ثبت", {
                    // The moveBusy check stops a second tap from recording the same move twice
                    // while the first write is still running.
                    if (amount != null && !moveBusy) {
                        moveBusy = true
                        // Copied before launch so the direction recorded is the one shown at tap
                        // time, even if the toggle changes while the write is pending.
                        val fill = fillMode
                        state.scope.launch(Dispatchers.IO) {
                            state.sync.recordEnvelopeMoveOffline(shop.id, state.serverShopId, envelope.id, amount, fill)
                            withContext(Dispatchers.Main) {
                                moveBusy = false
                                moveAmountText = ""
                                reload()
                                // Re-read from the reloaded list so the card shows the new
                                // balance. If the envelope no longer exists, this becomes null and
                                // the card disappears.
                                selectedEnvelope = envelopes.firstOrNull { it.id == envelope.id }
                            }
                        }
                    }
                }, valid, moveBusy)
            }
            Spacer(Modifier.height(12.dp))
        }

        if (recentMoves.isNotEmpty()) {
            Text("جابه\u200cجایی\u200cهای پاکت", style = MaterialTheme.typography.titleLarge)
            GroupCard {
                // Only the first ten moves are shown.
                recentMoves.take(10).forEachIndexed { index, move ->
                    if (index > 0) GroupDivider()
                    Text("${DariNumbers.money(move.amount)} افغانی — از «${move.fromName}» به «${move.toName}»", style = MaterialTheme.typography.bodyLarge)
                }
            }
            Spacer(Modifier.height(12.dp))
        }

        Text("مصرف تازه", style = MaterialTheme.typography.titleLarge)
        GroupCard {
            BigTextField(expenseLabel, { expenseLabel = it }, "شرح")
            BigTextField(expenseAmountText, { expenseAmountText = it.filter(Char::isDigit).take(9) }, "چقدر؟ (افغانی)", true)
            Spacer(Modifier.height(8.dp))
            val amount = DariNumbers.parseAmount(expenseAmountText)
            val valid = expenseLabel.isNotBlank() && amount != null && amount > 0 && !state.readOnly
            BigButton("ثبت", {
                if (amount != null && expenseLabel.isNotBlank() && !expenseBusy) {
                    expenseBusy = true
                    // Trimmed and captured before launch, because the field is cleared once the
                    // write finishes.
                    val label = expenseLabel.trim()
                    state.scope.launch(Dispatchers.IO) {
                        state.sync.recordExpenseOffline(shop.id, state.serverShopId, label, amount)
                        withContext(Dispatchers.Main) {
                            expenseBusy = false
                            expenseLabel = ""
                            expenseAmountText = ""
                            reload()
                        }
                    }
                }
            }, valid, expenseBusy)
            closeMessage?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, style = MaterialTheme.typography.bodyMedium)
            }
        }

        Spacer(Modifier.height(12.dp))
        // weight(1f) lets the expense list take the remaining height, so the close card stays
        // visible below it.
        LazyColumn(modifier = Modifier.weight(1f)) {
            // At most twenty expenses are listed.
            items(expenses.take(20)) { e ->
                Row(modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(vertical = 4.dp)) {
                    Text("${DariNumbers.money(e.amount)} افغانی — ${e.label}", style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                }
            }
            if (expenses.isEmpty()) item { EmptyState("در این دوره هنوز مصرفی ثبت نشده.") }
        }

        Text("بستن صندوق", style = MaterialTheme.typography.titleLarge)
        GroupCard {
            BigTextField(closeCountedText, { closeCountedText = it.filter(Char::isDigit).take(9) }, "تو چقدر شمردی؟ (افغانی)", true)
            Spacer(Modifier.height(8.dp))
            BigButton(
                "صندوق را ببند",
                {
                    val counted = DariNumbers.parseAmount(closeCountedText)
                    // A count of zero is accepted for closing, unlike expenses and moves, which
                    // require a positive amount.
                    if (counted != null && !closeBusy) {
                        // The close is recorded only if requestAuth invokes the callback. doClose
                        // reads expectedCashbox at that moment.
                        state.requestAuth { doClose(counted) }
                    }
                },
                DariNumbers.parseAmount(closeCountedText) != null && !state.readOnly,
                closeBusy
            )
        }
    }
}
