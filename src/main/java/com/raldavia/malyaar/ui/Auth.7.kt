package com.raldavia.malyaar.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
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
import kotlinx.coroutines.launch

@Composable
fun ForgotPasswordScreen(state: AppState, onDone: () -> Unit) {
    // Prefilled from the saved account phone, or empty if none is stored.
    var phone by remember { mutableStateOf(state.secure.getPref("account_phone") ?: "") }
    var code by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var newPasswordAgain by remember { mutableStateOf("") }
    // 0 shows the phone entry; any other value shows the code and new-password form.
    var step by remember { mutableStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var done by remember { mutableStateOf<String?>(null) }

    fun sendCode() {
        busy = true; error = null
        state.scope.launch {
            val ok = state.backend.requestReset(phone.trim())
            // Cleared before the result is checked, so the button comes back on both success and
            // failure.
            busy = false
            if (ok) { error = null; step = 1 } else error = "این شماره پیدا نشد."
        }
    }

    fun submitReset() {
        // Checks run in this order and stop at the first failure, so only one message shows, and
        // no request is sent unless all three pass.
        if (code.isBlank() || newPassword.isBlank()) { error = "رمزِ جدید و کد لازم است."; return }
        if (!isStrongPassword(newPassword)) { error = "رمزِ تازه باید حداقل ۸ کاراکتر و ترکیبی از عدد، حروف بزرگ و کوچک باشد."; return }
        if (newPassword != newPasswordAgain) { error = "تکرار رمز عبور با رمز عبور اصلی یکی نیست."; return }
        busy = true; error = null
        state.scope.launch {
            val p = state.backend.submitReset(phone.trim(), code.trim(), newPassword)
            busy = false
            when (p) {
                is ResetOk -> { done = "رمزِ تازه گذاشته شد — با رمزِ جدید وارد شو."; onDone() }
                is ResetWrong -> error = "کد اشتباه است — دوباره بفرست بگیر."
            }
        }
    }

    EntryScaffold {
        EntryLogoHeader()
        Spacer(Modifier.height(16.dp))
        Text("رمز را فراموش کردم", color = EntryInk, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(8.dp))
        Text(
            "کد به جیمیلِ ثبت‌شده‌ات می‌رود (۱۰ دقیقه). داده‌ات — حتا همگام‌نشده — پاک نمی‌شود.",
            color = EntryMuted, style = MaterialTheme.typography.bodyLarge
        )
        Spacer(Modifier.height(16.dp))
        EntryErrorNote(error)
        // After success the form below stays visible; `done` only adds the message and the return
        // button.
        if (done != null) {
            Text(done!!, color = EntryPrimary, style = MaterialTheme.typography.bodyLarge)
        }
        if (done != null) {
            Spacer(Modifier.height(12.dp))
            EntryGoldButton("برگرد به ورود", { state.showForgotPassword = false })
        }
        when (step) {
            0 -> {
                // Keep digits only, at most 10 of them
                EntryTextField(
                    value = phone,
                    onValueChange = { v -> phone = v.filter(Char::isDigit).take(10) },
                    label = "شمارهٔ موبایل (۰۷…)",
                    isNumeric = true
                )
                Spacer(Modifier.height(20.dp))
                // While a request is in flight the button is replaced by a spinner, so it can't be
                // tapped twice.
                if (busy) CircularProgressIndicator(color = EntryPrimary) else EntryGoldButton("کد بفرست", {
                    sendCode()
                })
            }
            else -> {
                Text("کد ۶ رقمیِ جیمیل", color = EntryPrimary, style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.height(8.dp))
                // Editing the code clears any earlier error, such as a wrong-code message.
                CodeBoxes(code = code, onCodeChange = { code = it; error = null }, autoFocus = true, error = false)
                Spacer(Modifier.height(12.dp))
                EntryTextField(value = newPassword, onValueChange = { v -> newPassword = v }, label = "رمزِ متنیِ تازه", isPassword = true)
                PasswordHints(newPassword)
                Spacer(Modifier.height(12.dp))
                EntryTextField(value = newPasswordAgain, onValueChange = { v -> newPasswordAgain = v }, label = "تکرار رمز عبور", isPassword = true)
                Spacer(Modifier.height(20.dp))
                if (busy) CircularProgressIndicator(color = EntryPrimary) else EntryGoldButton("رمزِ تازه را بگذار", {
                    submitReset()
                })
                Spacer(Modifier.height(12.dp))
                // Going back to step 0 keeps the typed code and passwords; sending again requests
                // a new code for the current phone.
                TextButton(onClick = { step = 0 }, modifier = Modifier.height(48.dp)) {
                    Text("شماره غلط بود؟ دوباره بفرست", color = EntryMuted, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        LegalFooter()
    }
}
