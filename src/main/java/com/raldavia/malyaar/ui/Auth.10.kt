package com.raldavia.malyaar.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Auth gate screen: collects the account password, shows an error note and a busy
// indicator, and offers an unlock action and a forgot-password action.
@Composable
fun AuthGateScreen(state: AppState, onForgotPassword: () -> Unit) {
    val password = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    EntryScaffold {
        Spacer(Modifier.height(24.dp))
        EntryCompactHeader("دروازهٔ رمز")
        Spacer(Modifier.height(24.dp))
        Text(
            text = "رمزِ حساب را بزن",
            style = MaterialTheme.typography.headlineMedium,
            color = EntryInk,
        )
        Text(
            text = "برای این کار رمز لازم است.",
            style = MaterialTheme.typography.bodyLarge,
            color = EntryMuted,
        )
        Spacer(Modifier.height(16.dp))
        EntryErrorNote(error.value)
        EntryTextField(
            value = password.value,
            onValueChange = { v -> password.value = v },
            label = "رمزِ متنیِ حساب",
            isPassword = true,
        )
        Spacer(Modifier.height(20.dp))
        if (busy.value) {
            CircularProgressIndicator(color = EntryPrimary)
        } else {
            EntryGoldButton(
                "باز کن",
                {
                // A second tap can land before recomposition swaps the button for the spinner, so
                // the flag is checked again here to keep one unlock running at a time.
                if (busy.value) {
                    return@EntryGoldButton
                }
                busy.value = true
                // The unlock runs on the IO dispatcher, off the main thread, so the screen stays
                // responsive while the password is checked.
                state.scope.launch(Dispatchers.IO) {
                    try {
                        state.unlockWithPassword(password.value)
                        // The error is cleared only after a successful unlock. A failure keeps the
                        // typed password so the user can retry.
                        error.value = null
                    } catch (e: Exception) {
                        error.value = e.message
                    } finally {
                        // The flag is reset on success and failure alike, so the button always
                        // comes back.
                        busy.value = false
                    }
                }
            },
            )
        }
        Spacer(Modifier.height(16.dp))
        TextButton(
            onClick = onForgotPassword,
            content = { Text("رمز را فراموش کرده‌ام") },
            modifier = Modifier.height(48.dp),
        )
    }
}
