package com.raldavia.malyaar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun ChangePasswordScreen(state: AppState) {
    // ── «تغییر رمز حساب» ────────────────────────────────────────────────
    // Checks the current password, then replaces it with a new one that
    // follows the same rule as a new account's password. The old and new
    // password must differ. On success both the server and this device's
    // saved record switch to the new password.
    
    var password by remember { mutableStateOf("") }          // CURRENT password
    var newPassword by remember { mutableStateOf("") }       // the new minimal password
    var confirmPassword by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var successMessage by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TopBar("تغییر رمز حساب") { state.back() }
        Text(
            "رمزِ تازه اول روی سرور گذاشته می‌شود و فقط وقتی سرور قبول کرد، روی گوشی هم عوض می‌شود — تا رمزِ گوشی و سرور هیچ‌وقت از هم جدا نشوند. بکاپ‌های قدیمی با رمزِ قبلی باز می‌شوند — رمزِ قبلی را یادت نرود.",
            style = MaterialTheme.typography.bodyLarge
        )
        Spacer(Modifier.height(16.dp))
        ErrorNote(errorMessage)
        successMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyLarge)
        }

        OutlinedTextField(
            value = password, onValueChange = { password = it }, singleLine = true,
            label = { Text("رمز فعلی") }, visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            shape = RoundedCornerShape(24.dp), modifier = Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.headlineMedium
        )
        Spacer(Modifier.height(12.dp))

        OutlinedTextField(
            value = newPassword, onValueChange = { newPassword = it }, singleLine = true,
            label = { Text("رمزِ جدید (حداقل ۸ کاراکتر، یک حرف بزرگ، یک حرف کوچک، یک رقم، یک سمبل، یک فاصله)") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            shape = RoundedCornerShape(24.dp), modifier = Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.headlineMedium
        )
        // Live strength checklist.
        val missingPw = com.raldavia.malyaar.util.EntryValidation.passwordMissing(newPassword)
        // The checklist stays hidden until typing starts, so an empty field shows no warnings.
        if (newPassword.isNotEmpty()) {
            androidx.compose.material3.Text(
                if (missingPw.isEmpty()) "رمز قوی است."
                else "هنوز لازم است: " + missingPw.joinToString("، ") + ".",
                style = MaterialTheme.typography.bodySmall
            )
        }
        Spacer(Modifier.height(12.dp))

        OutlinedTextField(
            value = confirmPassword, onValueChange = { confirmPassword = it }, singleLine = true,
            label = { Text("تکرار رمز جدید") }, visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            shape = RoundedCornerShape(24.dp), modifier = Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.headlineMedium
        )
        Spacer(Modifier.height(20.dp))

        if (loading) CircularProgressIndicator()
        else BigButton("رمز را عوض کن", {
            // The three fields are copied at tap time. The fields stay editable while the request
            // runs, so the callback re-wraps and saves with the values actually sent, not with
            // later edits.
            val currentPw = password
            val newPw = newPassword
            val confirmPw = confirmPassword
            // Empty input is reported before the strength rule, so a blank form gets this message
            // rather than a list of missing character types.
            if (currentPw.isEmpty() || newPw.isEmpty()) {
                errorMessage = "رمزِ فعلی و رمزِ جدید را وارد کن."; return@BigButton
            }
            // Same rule as a new account's password.
            com.raldavia.malyaar.util.EntryValidation.passwordIssue(newPw)?.let {
                errorMessage = it; return@BigButton
            }
            // Compare exact values, without trimming.
            if (newPw != confirmPw) { errorMessage = "تکرار رمزِ جدید یکسان نیست."; return@BigButton }
            // Checked after the match test, so this message appears only when both new fields
            // agree.
            if (newPw == currentPw) {
                errorMessage = "رمزِ جدید باید با رمزِ فعلی فرق داشته باشد."; return@BigButton
            }

            val email = state.currentEmail()
            // An empty email means no signed-in account, and no request is sent.
            if (email.isEmpty()) { errorMessage = "ابتدا وارد حساب شوید."; return@BigButton }

            // While loading, the button is replaced by a spinner, so only one request can be in
            // flight. Old messages are cleared so a stale error never shows beside a new result.
            loading = true
            errorMessage = null; successMessage = null
            state.accountService.changePassword(email, currentPw, newPw) { record, errorCode, _ ->
                loading = false
                when {
                    record != null -> {
                        // The server accepted the change: re-wrap the vault
                        // envelope under the new password and save the new
                        // local record, then confirm.
                        state.vaultStore.rewrapEnvelope(currentPw, newPw)
                        state.store.save(state.accountService.buildLocalRecord(record, newPw))
                        /**
                         * Clearing all three fields means a second tap is stopped by the empty
                         * check instead of resubmitting the same change.
                         */
                        newPassword = ""; confirmPassword = ""; password = ""
                        successMessage = "رمز با موفقیت عوض شد ✓"
                    }
                    // The server may still reject input that passed the local checks. Its known
                    // codes get specific messages, and the third callback value is ignored.
                    errorCode == "wrong_password" ->
                        errorMessage = "رمزِ فعلی اشتباه است."
                    errorCode == "same_password" ->
                        errorMessage = "رمزِ جدید نباید با رمزِ فعلی یکی باشد."
                    errorCode == "weak_password" ->
                        errorMessage = "رمزِ جدید هنوز کافی نیست (حداقل۸ کاراکتر و ..) " +
                            "را ملاحظه کنید."
                    errorCode == "too_many_attempts" ->
                        errorMessage = "تعداد تلاش بیش از حد شد؛ چند دقیقهٔ دیگر دوباره امتحان کنید."
                    else -> errorMessage =
                        errorText(errorCode, "عوض کردن رمز انجام نشد.")
                }
            }
        })
    }
}
