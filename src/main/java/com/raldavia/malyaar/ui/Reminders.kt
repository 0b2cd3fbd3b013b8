/*
 * Shows one shop's debtors and saved reminders, and lets the user text a debtor, snooze or finish
 * a reminder, or add a new one. Debtors are rebuilt from the database on every recomposition,
 * while the reminder list is held in remembered state and refreshed only through reload(). Every
 * write runs on the IO dispatcher through state.sync and then returns to the main thread to clear
 * its busy flag, set the status message and call reload(), so the list reflects the stored change.
 * Busy flags disable buttons while a write is in flight.
 */
package com.raldavia.malyaar.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.raldavia.malyaar.util.DariNumbers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reminders screen: lists customers who still owe money (largest debt first)
 * and the shop's own reminders. For a debtor it opens the device's native SMS
 * app with a pre-filled, polite message that the user reviews and sends.
 */
@Composable
fun RemindersScreen(state: AppState) {
    // With no shop selected the screen renders nothing and returns before any state is created.
    val shop = state.shop ?: return
    // Read once when the screen first composes; later changes appear only after reload() replaces
    // this value.
    var reminders by remember { mutableStateOf(state.db.listReminders(shop.id)) }
    var text by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Id of the reminder whose done / snooze write is still in flight.
    var doneBusyId by remember { mutableStateOf<Long?>(null) }
    // While either this or doneBusyId is non-null, the snooze button is disabled.
    var snoozeBusyId by remember { mutableStateOf<Long?>(null) }
    val context = LocalContext.current

    // Re-queries the database, so each card reflects what the last write stored.
    fun reload() { reminders = state.db.listReminders(shop.id) }

    // Not remembered, so it re-runs one balance query per customer on each recomposition. Zero and
    // negative balances are dropped. For example, balances 500, 0 and 1200 give the order 1200,
    // then 500.
    val debtors = run {
        state.db.listCustomers(shop.id).map { c -> c to state.db.customerBalance(shop.id, c.id) }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TopBar("یادآوری\u200cها", { state.back() })
        ReadOnlyNote(state)
        // The weight lets the list take only the leftover height, so the input field and button
        // below stay on screen.
        LazyColumn(modifier = Modifier.weight(1f)) {
            items(debtors) { (customer, balance) ->
                SectionCard(
                    title = "${customer.name} — نفر ${DariNumbers.toFa(customer.number.toString())}ام",
                    subtitle = "${DariNumbers.money(balance)} افغانی بدهکار است",
                    onClick = { state.navigate(Screen.CustomerDetail(customer.id)) }
                ) {
                    // Opens the device's own SMS composer pre-filled; the
                    // user sends the message themselves.
                    TextButton(
                        onClick = {
                            val body = "سلام ${customer.name} جان، ${DariNumbers.money(balance)} " +
                                "افغانی قرض شما مانده، اگر می\u200cشود این هفته بیاورید — تشکر، دکان ${shop.name}."
                            val intent = Intent(Intent.ACTION_SENDTO).apply {
                                // ACTION_SENDTO with the smsto scheme targets messaging apps only,
                                // and the sms_body extra pre-fills the text.
                                data = Uri.parse("smsto:${customer.phone}")
                                putExtra("sms_body", body)
                            }
                            try {
                                context.startActivity(intent)
                            } catch (e: Exception) {
                                // When no app can handle the intent, startActivity throws; the
                                // error is reported in the status line instead of crashing.
                                message = "پیامک باز نشد."
                            }
                        },
                        modifier = Modifier.heightIn(min = 48.dp)
                    ) { Text("پیام ادب‌آمیز بساز") }
                }
            }
            items(reminders) { reminder ->
                SectionCard(
                    title = reminder.text,
                    subtitle = if (reminder.dueDate.isNotEmpty()) "سررسید: ${reminder.dueDate}" else null
                ) {
                    // First button snoozes the reminder to tomorrow, second
                    // marks it done.
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        // Disabled if either write is pending. The matching check in onClick
                        // catches a second tap that lands before recomposition disables the
                        // button.
                        TextButton(
                            enabled = !state.readOnly && snoozeBusyId == null && doneBusyId == null,
                            onClick = {
                                if (snoozeBusyId != null || doneBusyId != null) return@TextButton
                                snoozeBusyId = reminder.id
                                state.scope.launch(Dispatchers.IO) {
                                    // Runs on the IO dispatcher so the database write does not
                                    // block the UI thread.
                                    state.sync.recordReminderSnoozeOffline(shop.id, state.serverShopId, reminder.id)
                                    // Compose state is updated back on the main thread after the
                                    // write finishes.
                                    withContext(Dispatchers.Main) { snoozeBusyId = null; message = "به فردا رفت."; reload() }
                                }
                            },
                            modifier = Modifier.heightIn(min = 48.dp)
                        ) { Text("الحاقی گذاشته شد") }
                        // This button checks only doneBusyId, so it can start while a snooze is
                        // still pending, but a pending done blocks snooze.
                        TextButton(
                            enabled = !state.readOnly && doneBusyId == null,
                            onClick = {
                                if (doneBusyId != null) return@TextButton
                                doneBusyId = reminder.id
                                state.scope.launch(Dispatchers.IO) {
                                    state.sync.recordReminderDoneOffline(shop.id, state.serverShopId, reminder.id)
                                    withContext(Dispatchers.Main) { doneBusyId = null; reload() }
                                }
                            },
                            modifier = Modifier.heightIn(min = 48.dp)
                        ) { Text("پرداخت شد") }
                    }
                }
            }
            // The placeholder appears only when both the debtor list and the reminder list are
            // empty.
            if (debtors.isEmpty() && reminders.isEmpty()) {
                item {
                    Text(
                        "هیچ یادآوری‌ای وجود ندارد.",
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
        BigTextField(
            value = text,
            onValueChange = { text = it },
            label = "یادآوری تازه"
        )
        Spacer(Modifier.height(8.dp))
        // The status text stays until a later action sets a different message.
        message?.let {
            Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
        }
        // Enabled only for non-blank input outside read-only mode. The busy check in onClick
        // blocks a repeated tap while a save is running.
        BigButton(
            text = "یادآوری بساز",
            enabled = text.isNotBlank() && !state.readOnly,
            busy = busy,
            onClick = {
                if (busy) return@BigButton
                busy = true
                state.scope.launch(Dispatchers.IO) {
                    // Stores the text with surrounding whitespace trimmed.
                    state.sync.recordReminderOffline(shop.id, state.serverShopId, text.trim())
                    withContext(Dispatchers.Main) {
                        // Clears the field and reloads on the main thread, so the new reminder
                        // appears in the list.
                        busy = false; text = ""; message = "یادآوری ساخته شد."; reload()
                    }
                }
            }
        )
    }
}
