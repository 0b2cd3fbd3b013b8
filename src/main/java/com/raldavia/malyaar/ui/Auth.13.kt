package com.raldavia.malyaar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

// Settings screen for the optional app lock: on/off switch, lock timeout choices,
// PIN length, and the fields and button for setting or changing the lock PIN.
@Composable
fun AppLockSettingsScreen(state: AppState) {
    // These copies are seeded from state.secure only on first composition and are not re-read
    // later, so the screen owns them afterwards and writes each change back itself.
    val appLockEnabled = remember { mutableStateOf(state.secure.appLockEnabled) }
    val timeoutMin = remember { mutableStateOf(state.secure.appLockTimeoutMin) }
    val pin = remember { mutableStateOf("") }
    val confirmPin = remember { mutableStateOf("") }
    // The PIN length choice starts at 6 every time the screen opens and is not persisted; only the
    // PIN itself is stored.
    val pinLen = remember { mutableStateOf(6) }
    var errorNote by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // This is re-read on every recomposition, so the titles switch from "set" to "change" once a
    // PIN is saved and the screen redraws.
    val hasAppLockPin = state.secure.hasAppLockPin()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TopBar("قفل برنامه", onBack = { state.back() })
        Text(
            "قفلِ برنامه اختیاری است — خاموش باشد، اپ مستقیم باز می‌شود. روشن باشد، وقتی اپ را بستی و برگشتی، رمزِ قفل را می‌خواهد. رمزِ قفل فقط روی همین گوشی است و کلیدِ دیتابیس نیست.",
            style = MaterialTheme.typography.bodyLarge
        )
        Spacer(Modifier.height(16.dp))

        ErrorNote(errorNote)
        message?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyLarge) }

        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text("قفل برنامه", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            Switch(
                checked = appLockEnabled.value,
                onCheckedChange = { checked ->
                    if (checked) {
                        appLockEnabled.value = true
                        // Turning the switch on persists the enabled flag right away, before any
                        // PIN exists; the message then asks the user to set one.
                        state.secure.setAppLockEnabled(true)
                        message = "برای فعال‌سازی قفل، یک رمزِ ۴ یا ۶ رقمی تعیین کنید و بگذارید."
                        errorNote = null
                    } else {
                        if (hasAppLockPin) {
                            appLockEnabled.value = false
                            state.secure.setAppLockEnabled(false)
                            errorNote = null
                            message = null
                        } else {
                            // With no PIN stored, only the on-screen switch flips off and an error
                            // is shown; the persisted flag is left as it was.
                            appLockEnabled.value = false
                            message = null
                            errorNote = "هنوز رمزِ قفل تعیین نکرده‌اید."
                        }
                    }
                }
            )
        }

        Spacer(Modifier.height(16.dp))
        Text("مهلتِ قفل — بعد از چه‌قدر قفل شود؟", style = MaterialTheme.typography.titleMedium)
        // Values are minutes; 0 means lock every time the app is closed.
        listOf(
            "۵ دقیقه" to 5,
            "۱ ساعت" to 60,
            "هر بار که اپ بسته شد" to 0
        ).forEach { (label, value) ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .selectable(
                        selected = timeoutMin.value == value,
                        role = Role.RadioButton,
                        onClick = {
                            timeoutMin.value = value
                            state.secure.setAppLockTimeoutMin(value)
                            message = null
                        }
                    )
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The RadioButton repeats the row's onClick so that tapping either the row or the
                // button selects the option.
                RadioButton(
                    selected = timeoutMin.value == value,
                    onClick = {
                        timeoutMin.value = value
                        state.secure.setAppLockTimeoutMin(value)
                        message = null
                    }
                )
                Text(label, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(start = 8.dp))
            }
        }

        Spacer(Modifier.height(16.dp))
        val title = if (hasAppLockPin) "عوض کردنِ رمزِ قفل" else "گذاشتنِ رمزِ قفل"
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text("۴ یا ۶ رقم — فقط عدد.", style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(8.dp))

        // Choose between exactly 4 or 6 digits.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // Switching length does not trim text already typed; the field only caps on its next
            // edit, so the button checks the length again.
            listOf(4, 6).forEach { len ->
                Row(
                    Modifier
                        .selectable(
                            selected = pinLen.value == len,
                            role = Role.RadioButton,
                            onClick = {
                                pinLen.value = len
                            }
                        )
                        .padding(top = 8.dp, end = 16.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    RadioButton(
                        selected = pinLen.value == len,
                        onClick = {
                            pinLen.value = len
                        }
                    )
                    Text("$len رقمی", style = MaterialTheme.typography.bodyLarge)
                }
            }
        }

        // Non-digits are dropped and input is capped at the chosen length. For example, with
        // length 6, pasting "12a34567" leaves "123456".
        OutlinedTextField(
            value = pin.value,
            onValueChange = { v -> pin.value = v.filter { it.isDigit() }.take(pinLen.value) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("رمزِ قفل — ${pinLen.value} رقم") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            textStyle = MaterialTheme.typography.headlineMedium,
            shape = RoundedCornerShape(24.dp)
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = confirmPin.value,
            onValueChange = { v -> confirmPin.value = v.filter { it.isDigit() }.take(pinLen.value) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("دوباره تکرار کنید") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            textStyle = MaterialTheme.typography.headlineMedium,
            shape = RoundedCornerShape(24.dp)
        )

        Spacer(Modifier.height(20.dp))
        val btnTitle = if (hasAppLockPin) "رمزِ قفل را عوض کن" else "رمزِ قفل را بگذار و روشن کن"
        // Length is checked before the match, so a too-short PIN reports a length error even if
        // both fields are the same.
        BigButton(btnTitle, onClick = {
            val p = pin.value.filter { it.isDigit() }
            val c = confirmPin.value.filter { it.isDigit() }
            val len = pinLen.value
            // Exactly `len` digits.
            if (p.length != len) {
                errorNote = "رمز باید دقیقاً $len رقم باشد."
                return@BigButton
            }
            if (p != c) {
                errorNote = "دو بار رمز را یکسان وارد کنید."
                return@BigButton
            }
            state.secure.setAppLockEnabled(true)
            val db = state.secure.getDbPassphrase()
            state.secure.setAppLockPin(p, db)
            appLockEnabled.value = true
            message = "رمزِ قفل گذاشته شد — از این به بعد، وقتی اپ بسته بشه، همین رمز را می‌خواهد."
            errorNote = null
            pin.value = ""
            confirmPin.value = ""
        })

        Spacer(Modifier.height(16.dp))
        Text(
            "اگر رمزِ قفل را فراموش کردی، با رمزِ متنیِ حسابت خاموشش کن — داده‌ات پاک نمی‌شود.",
            style = MaterialTheme.typography.bodySmall
        )
    }
}
