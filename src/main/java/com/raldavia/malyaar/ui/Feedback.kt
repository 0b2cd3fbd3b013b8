/*
 * Builds the screen where a shop user sends a suggestion, criticism or problem report and later
 * checks the reply. The send button trims the draft, calls FeedbackApi on the IO dispatcher, then
 * switches to Main to update Compose state and save the returned id, lookup key, status and answer
 * in secure prefs. On a later visit, those saved prefs show the previous message, and a refresh
 * button re-queries its status with the saved id and key. Status codes are turned into display
 * text by feedbackStatusFa.
 */
package com.raldavia.malyaar.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.net.FeedbackApi
import com.raldavia.malyaar.net.FeedbackOut

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Feedback types: Persian label shown to the user, paired with the value sent to the API.
private val FEEDBACK_TYPES = listOf("پیشنهاد" to "suggestion", "انتقاد" to "criticism", "مشکل" to "problem")

/**
 * Maps the three known status codes to display text; any other code is returned unchanged, so a
 * new server status still appears rather than vanishing.
 */
fun feedbackStatusFa(status: String): String = when (status) {
    "forwarded" -> "به خود ما رسید"
    "escalated" -> "به خود ما رسید — نگاهش می\u200cکنیم"
    "solved_by_brain" -> "جواب داده شد"
    else -> status
}

/**
 * Keeps draft, busy flags, error and the last sent or refreshed result in remembered state. The
 * api instance is remembered too, so recomposition does not create a new client.
 */
@Composable
fun FeedbackScreen(state: AppState) {
    val api = remember { FeedbackApi() }
    var selectedType by remember { mutableStateOf(FEEDBACK_TYPES[0].first) }
    var draftText by remember { mutableStateOf("") }
    var draftContact by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var checking by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var sent by remember { mutableStateOf<FeedbackOut?>(null) }

    // These prefs are read on every recomposition and are null until a first successful send has
    // stored them.
    val savedId = state.secure.getPref("feedback_id")
    val savedKey = state.secure.getPref("feedback_lookup_key")
    val savedStatus = state.secure.getPref("feedback_last_status")
    val savedAnswer = state.secure.getPref("feedback_last_answer")

    // Stores the sent message so its status can be looked up again later.
    fun saveSent(out: FeedbackOut) {
        state.secure.putPref("feedback_id", out.id)
        // An empty lookup key is not written, so any key saved earlier is kept; without a key the
        // previous-message block below stays hidden.
        if (out.lookupKey.isNotEmpty()) state.secure.putPref("feedback_lookup_key", out.lookupKey)
        state.secure.putPref("feedback_last_status", out.status)
        state.secure.putPref("feedback_last_answer", out.answer)
        // Setting sent makes the confirmation block appear and hides the previous-message block,
        // which requires sent to be null.
        sent = out
    }

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        TopBar("پیشنهادات و مشکلات", { state.back() })
        Text("فقط تیم معتمد استور می\u200cبیند.", style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(16.dp))
        Text("چیست؟", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        UnitChips(FEEDBACK_TYPES.map { it.first }, selectedType) { selectedType = it }
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = draftText,
            onValueChange = { draftText = it.take(2000) },
            modifier = Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.bodyLarge,
            label = { Text("پیام خود را بنویسید…") },
            maxLines = 8,
            minLines = 4,
            shape = RoundedCornerShape(24.dp),
        )
        Text("${draftText.length} از ۲۰۰۰ حرف", style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(12.dp))
        // Contact is capped at 200 characters.
        BigTextField(draftContact, { draftContact = it.take(200) }, "ایمیل یا شماره (اختیاری)")
        Text("برای جواب دادن.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(16.dp))
        ErrorNote(error)
        if (busy) {
            CircularProgressIndicator()
        } else {
            BigButton(
                "بفرست",
                {
                    // Guards against a second tap landing before recomposition replaces the button
                    // with the progress indicator.
                    if (busy) return@BigButton
                    // Maps the selected label back to its API value, for example the second label
                    // yields "criticism".
                    val type = FEEDBACK_TYPES.first { it.first == selectedType }.second
                    if (draftText.isBlank()) {
                        error = "اول پیامت را بنویس."
                        return@BigButton
                    }
                    error = null
                    busy = true
                    val text = draftText.trim()
                    // Whitespace-only contact becomes null, so it is sent as absent rather than as
                    // an empty string.
                    val contact = draftContact.trim().ifEmpty { null }
                    // The network call runs off the main thread; all state writes happen after
                    // switching back to Main.
                    state.scope.launch(Dispatchers.IO) {
                        val result = api.submitFeedback(shopIdForFeedback(state), type, text, contact)
                        withContext(Dispatchers.Main) {
                            busy = false
                            when (result) {
                                is ApiResult.Ok -> {
                                    saveSent(result.value)
                                    // Only the message is cleared after success; the contact is
                                    // kept for a next message.
                                    draftText = ""
                                    error = null
                                }
                                is ApiResult.Fail -> error = result.messageFa
                            }
                        }
                    }
                },
                enabled = draftText.isNotBlank(),
            )
        }

        // Shows the result of the latest send or refresh in this composition.
        sent?.let { out ->
            Spacer(Modifier.height(16.dp))
            Text("پیامت رسید", style = MaterialTheme.typography.titleLarge)
            Text("شماره\u0654 پیامت: ${out.id}", style = MaterialTheme.typography.bodyLarge)
            Text("وضعیت: ${feedbackStatusFa(out.status)}", style = MaterialTheme.typography.bodyMedium)
            if (out.answer.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(out.answer, style = MaterialTheme.typography.bodyLarge)
            }
        }

        // Both id and lookup key are needed because the status query takes both.
        if (sent == null && savedId != null && savedKey != null) {
            Spacer(Modifier.height(16.dp))
            Text("پیام قبلی\u200cات", style = MaterialTheme.typography.titleLarge)
            Text("شماره\u0654 پیام: $savedId", style = MaterialTheme.typography.bodyLarge)
            // A missing saved status becomes empty text and is shown as is.
            Text("وضعیت: ${feedbackStatusFa(savedStatus.orEmpty())}", style = MaterialTheme.typography.bodyMedium)
            if (savedAnswer.orEmpty().isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(savedAnswer.orEmpty(), style = MaterialTheme.typography.bodyLarge)
            }
            Spacer(Modifier.height(12.dp))
            if (checking) {
                CircularProgressIndicator()
            } else {
                BigOutlineButton("وضعیت را تازه کن", {
                    if (checking) return@BigOutlineButton
                    checking = true
                    error = null
                    state.scope.launch(Dispatchers.IO) {
                        // The saved id and key are captured from this composition, not re-read
                        // from prefs inside the coroutine.
                        val result = api.getFeedbackStatus(savedId, savedKey)
                        withContext(Dispatchers.Main) {
                            checking = false
                            when (result) {
                                is ApiResult.Ok -> {
                                    // Only status and answer are overwritten; the saved id and key
                                    // stay as they were.
                                    state.secure.putPref("feedback_last_status", result.value.status)
                                    state.secure.putPref("feedback_last_answer", result.value.answer)
                                    // Assigning sent switches the view from the saved block to the
                                    // confirmation block with the fresh status.
                                    sent = result.value
                                }
                                is ApiResult.Fail -> error = result.messageFa
                            }
                        }
                    }
                })
            }
        }
    }
}

/**
 * Picks the identifier sent with feedback. A stored phone of 07 plus eight digits, ten in all, is
 * used directly. Otherwise it returns "shop-" plus serverShopId, then the local shop id, then
 * "unknown"; for example, no matching phone and serverShopId 42 gives "shop-42".
 */
private fun shopIdForFeedback(state: AppState): String {
    val phone = state.secure.getPref("account_phone")
    if (phone != null && phone.matches(Regex("^07\\d{8}$"))) return phone
    val id = state.serverShopId ?: state.shop?.id
    return "shop-${id ?: "unknown"}"
}
