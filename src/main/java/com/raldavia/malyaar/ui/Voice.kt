/*
 * Shows a voice-command screen that mirrors the voice brain's state through three callbacks. The
 * brain pushes its listening flag, the heard text and the reply into local Compose state, which
 * drives the labels and the button. The callbacks are installed while the screen is composed, and
 * on leaving, listening is stopped and they are removed.
 */
package com.raldavia.malyaar.ui

import android.Manifest
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Voice commands: listens for the current shop and shows what the voice brain heard and answered. */
@Composable
fun VoiceScreen(state: AppState) {
    val brain = state.brain
    var listening by remember { mutableStateOf(brain.isListening) }
    var heard by remember { mutableStateOf("") }
    var reply by remember { mutableStateOf("") }
    // Keyed on brain, so a different brain gets its own callbacks. On dispose, listening stops
    // before the hooks are cleared, so nothing writes into this screen's state after it leaves.
    DisposableEffect(brain) {
        brain.onListeningChanged = { listening = it }
        brain.onHeard = { heard = it }
        brain.onReply = { reply = it }
        onDispose {
            brain.stopListening()
            brain.onListeningChanged = null; brain.onHeard = null; brain.onReply = null
        }
    }
    Column(Modifier.fillMaxSize().statusBarsPadding().padding(16.dp)) {
        TopBar("فرمان صوتی") { state.back() }
        if (heard.isNotEmpty()) Text(heard, style = MaterialTheme.typography.titleLarge, color = MalyaarInk)
        Spacer(Modifier.height(8.dp))
        if (reply.isNotEmpty()) Text(reply, style = MaterialTheme.typography.bodyLarge, color = MalyaarMuted)
        Spacer(Modifier.height(16.dp))
        BigButton(if (listening) "بس کن" else "گوش بده", {
            val shop = state.shop
            // Starting needs both a shop and a non-null requestPermission, or the tap does
            // nothing. The start itself is passed as the callback of the RECORD_AUDIO request.
            if (listening) brain.stopListening()
            else if (shop != null) state.requestPermission?.invoke(Manifest.permission.RECORD_AUDIO) {
                brain.startListening(shop.id, shop.serverId)
            }
        })
    }
}
