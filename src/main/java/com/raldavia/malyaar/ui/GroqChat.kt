/*
 * Shows a chat screen for the backend's brain chat, but only when the subscription plan is exactly
 * "premium"; other users get a short pitch and a button to the Subscription screen. For premium
 * users, remembered Compose state holds the message list, the draft, a busy flag, a notice line
 * and the usage counters. send() adds the user's message at once, calls brainChat on the IO
 * dispatcher, then switches back to Main to record usage and the reply, or to show a notice. While
 * a request is in flight, busy blocks new sends and a spinner replaces the send button.
 */
package com.raldavia.malyaar.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.util.DariNumbers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun GroqChatScreen(state: AppState) {
    // A null subscription or any other plan string counts as not premium.
    val premium = state.subscription?.plan == "premium"
    if (!premium) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            TopBar("پشتیبانی چت", onBack = state::back)
            Text("پشتیبانی چت فقط برای پلن پریمیوم است.", style = MaterialTheme.typography.bodyLarge)
            Text("پلن تو ساده است — برای چت با مغز، پریمیوم بگیر.", style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(16.dp))
            BigButton("دیدن پک‌های پریمیوم", { state.navigate(Screen.Subscription) })
        }
        // The early return means none of the chat state below is created for non-premium users.
        return
    }

    // Messages are kept oldest first, and fromMe marks the user's own lines.
    val messages = remember { mutableStateListOf<ChatMsg>() }
    var draft by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Offline note or the server's message for a failed request.
    var notice by remember { mutableStateOf<String?>(null) }
    // Latest usage snapshot from the backend; null until the first reply lands.
    var used by remember { mutableStateOf<Int?>(null) }
    // The header shows this starting cap of 2000 until the first successful reply replaces it with
    // the server's value.
    var cap by remember { mutableStateOf(2000) }
    var left by remember { mutableStateOf<Int?>(null) }

    // The guards run in order: a request already running, then an empty message after trimming,
    // then offline. For example, "  hi  " is sent as "hi", while "   " does nothing.
    fun send() {
        if (busy) return
        val text = draft.trim()
        if (text.isEmpty()) return
        if (!state.sync.isOnline()) {
            // Offline: the message stays in the box, not in the chat.
            notice = "آفلاین — بعد بفرست. پیامت همین‌جا مانده است."
            return
        }
        // The user's bubble appears and the box is cleared before the request starts, so the chat
        // updates at once.
        messages.add(ChatMsg(true, text))
        draft = ""
        notice = null
        // busy is set on the main thread before the launch, so a second tap during the request
        // stops at the busy check.
        busy = true
        // These variables are Compose state, so every update after the network call goes back
        // through withContext(Dispatchers.Main).
        state.scope.launch(Dispatchers.IO) {
            when (val r = state.api.brainChat(text)) {
                is ApiResult.Ok -> withContext(Dispatchers.Main) {
                    busy = false
                    used = r.value.used
                    cap = r.value.cap
                    left = r.value.left
                    val reply = r.value.reply
                    // An empty reply becomes a fallback bubble, so each successful request adds
                    // exactly one answer bubble.
                    messages.add(ChatMsg(false, if (reply.isEmpty()) "جوابی نیامد — دوباره بگو." else reply))
                }
                is ApiResult.Fail -> withContext(Dispatchers.Main) {
                    busy = false
                    // On a network failure the user's bubble stays in the list, and the text also
                    // goes back into the box so it can be sent again.
                    if (r.code == "network") {
                        draft = text
                        notice = "آفلاین — بعد بفرست. پیامت همین‌جا مانده است."
                    } else {
                        // Any other failure shows the server's message, and the box stays empty.
                        notice = r.messageFa
                    }
                }
            }
        }
    }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        TopBar("پشتیبانی چت", onBack = state::back)
        // Usage is stated plainly, both numbers, in Dari digits.
        val usageLine = used?.let { u ->
            "این ماه: ${DariNumbers.toFa(u.toString())} از ${DariNumbers.toFa(cap.toString())} جواب — ${DariNumbers.toFa((left ?: 0).toString())} مانده."
        } ?: "سقف ماهانه: ${DariNumbers.toFa(cap.toString())} جواب."
        Text(usageLine, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
        val noticeNow = notice
        if (noticeNow != null) {
            Text(noticeNow, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(8.dp))
        // reverseLayout together with the reversed list puts the newest message at index 0, drawn
        // at the bottom.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), reverseLayout = true) {
            val list = messages.reversed()
            items(list.size) { i ->
                val m = list[i]
                Card(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    shape = MalyaarCardShape,
                    colors = CardDefaults.cardColors(
                        containerColor = if (m.fromMe) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface
                    ),
                    elevation = CardDefaults.cardElevation(2.dp),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                ) {
                    Text(m.text, modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.bodyLarge)
                }
            }
        }
        // This prompt appears below the list only while no message has been sent.
        if (messages.isEmpty()) {
            Text("چی می‌خوای بدانی؟", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Top) {
            BigTextField(draft, { draft = it }, "پیامت را بنویس...", modifier = Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            // Swapping the button for a spinner while busy means no send can start until the
            // current one finishes.
            if (busy) CircularProgressIndicator(modifier = Modifier.padding(12.dp))
            else Button(onClick = ::send, modifier = Modifier.height(56.dp), content = { Text("ارسال", style = MaterialTheme.typography.labelLarge) })
        }
    }
}

/**
 * fromMe selects the primaryContainer color for the user's bubbles and the surface color for
 * replies.
 */
private data class ChatMsg(val fromMe: Boolean, val text: String)
