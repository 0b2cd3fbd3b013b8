package com.raldavia.malyaar.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun AppLockScreen(state: AppState) {
    var pin by remember { mutableStateOf("") }
    // The same message is used in both modes and is not cleared when switching between them.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val forgotMode = remember { mutableStateOf(false) }
    val password = remember { mutableStateOf("") }
    // Counts only the failures made while this screen stays composed. It starts from zero each
    // time and is separate from the lockout state kept in state.secure.
    val attempts = remember { mutableStateOf(0) }
    EntryScaffold {
        Spacer(Modifier.height(24.dp))
        EntryCompactHeader("قفلِ برنامه")
        Spacer(Modifier.height(24.dp))
        if (!forgotMode.value) {
            Text("رمزِ قفل را بزن", style = MaterialTheme.typography.headlineMedium, color = EntryInk)
            Text("دکان قفل است.", style = MaterialTheme.typography.bodyLarge, color = EntryMuted)
            Spacer(Modifier.height(24.dp))
            val submit = remember(state) {
                { code: String, done: (Boolean) -> Unit ->
                    if (state.secure.isAppLockPinLocked()) {
                        errorMessage.value = "زیاد اشتباه زدی — ${state.secure.appLockPinLockRemainingSeconds()} ثانیه صبر کن، بعد دوباره بزن."
                        done(false)
                    } else if (state.secure.checkAppLockPin(code)) {
                        errorMessage.value = null
                        done(true)
                    } else {
                        // The lock is checked again after a failed PIN, so that if this attempt
                        // triggered the lockout, the message says so.
                        attempts.value++
                        errorMessage.value = if (state.secure.isAppLockPinLocked()) "زیاد اشتباه زدی — ۶۰ ثانیه قفل شد. صبر کن، بعد دوباره بزن." else "رمز اشتباه است — دوباره بزن."
                        done(false)
                    }
                }
            }
            val unlock = remember(state) { { state.setAppLocked(false) } }
            PinPad(submit, unlock)
            EntryErrorNote(errorMessage.value)
            Spacer(Modifier.height(16.dp))
            TextButton(
                onClick = { forgotMode.value = true },
                modifier = Modifier.height(48.dp),
            ) { Text("رمز یادم نیست", color = EntryGold) }
            if (attempts.value >= 3) {
                Text(
                    "با رمزِ حسابت قفل را خاموش کن.",
                    color = EntryError,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        } else {
            // Forgotten PIN: the account's text password turns the app lock off.
            Text("خاموش کردنِ قفل با رمزِ حساب", style = MaterialTheme.typography.headlineMedium, color = EntryInk)
            Text("رمزِ متنیِ حسابت را بزن تا قفلِ برنامه خاموش شود.", style = MaterialTheme.typography.bodyLarge, color = EntryMuted)
            Spacer(Modifier.height(16.dp))
            EntryErrorNote(errorMessage.value)
            EntryTextField(
                value = password.value,
                onValueChange = { password.value = it },
                label = "رمزِ متنیِ حسابت",
                isPassword = true,
            )
            Spacer(Modifier.height(20.dp))
            // The password is read when the button is pressed, so the remembered closure sees the
            // latest input without needing it as a key.
            val unlock = remember(state) {
                {
                    // The lock is turned off and the PIN cleared before the app is unlocked. A
                    // wrong password keeps the typed text.
                    if (state.verifyPasswordLocal(password.value)) {
                        state.secure.setAppLockEnabled(false)
                        state.secure.clearAppLockPin()
                        state.setAppLocked(false)
                    } else {
                        errorMessage.value = "رمزِ حساب اشتباه است — دوباره بزن."
                    }
                }
            }
            EntryGoldButton("قفل را خاموش کن", unlock)
            Spacer(Modifier.height(12.dp))
            TextButton(
                onClick = { forgotMode.value = false },
                modifier = Modifier.height(48.dp),
            ) { Text("برگشتن", color = EntryGold) }
        }
    }
}
