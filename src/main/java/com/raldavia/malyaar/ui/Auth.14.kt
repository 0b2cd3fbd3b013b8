package com.raldavia.malyaar.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ═════════════════════════════════════════════════════════════════════
//  App lock settings.
// ═════════════════════════════════════════════════════════════════════

@Composable
fun AppLockSettingsScreen(state: AppState) {
    // Seeded once from state.secure. remember has no keys, so later changes in state.secure made
    // elsewhere are not re-read while this screen stays composed.
    var enabled by remember { mutableStateOf(state.secure.isAppLockEnabled) }
    var timeoutMin by remember { mutableStateOf(state.secure.appLockTimeoutMin) }
    var pin by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var pinLength by remember { mutableStateOf(state.secure.pinLength) }
    var pinError by remember { mutableStateOf<String?>(null) }
    var status by remember { mutableStateOf("") }

    // Read on each recomposition. The Switch handler below uses the value from the most recent
    // composition.
    val hasPin = state.secure.hasAppLockPin

    // Each chip tap persists at once. Timeout has no separate save step.
    fun saveTimeout(m: Int) {
        timeoutMin = m
        state.secure.setAppLockTimeoutMin(m)
        status = "مهلتِ قفل ذخیره شد."
    }

    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            "اگر این قفل روشن باشد، هر بار که باز کنی یا برگردی، رمز می‌خواهد — " +
                "حتی برای آدمِ دیگر که گوشی را در دستش می‌گیرد.",
            style = MaterialTheme.typography.bodyMedium.copy(lineHeight = 26.sp),
        )

        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("بستنِ برنامه در پسِ‌زمینه", style = MaterialTheme.typography.titleMedium)
                Text(
                    "وقفه که خورد، قفل بیفتد و با PIN باز شود",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The Switch never flips by itself. It shows `enabled`, which only the branches below
            // change, so a refused turn-on leaves it off.
            Switch(checked = enabled, onCheckedChange = { newValue ->
                if (!newValue) {
                    // Turning off also erases the stored PIN and unlocks the current session.
                    // Turning on again needs a new PIN to be set first.
                    state.secure.setAppLockEnabled(false)
                    state.secure.clearAppLockPin()
                    state.setAppLocked(false)
                    enabled = false
                    status = "قفل خاموش شد."
                } else if (hasPin) {
                    // Turning on requires a PIN.
                    state.secure.setAppLockEnabled(true)
                    enabled = true
                    status = "قفل روشن شد."
                } else {
                    pinError = "اول پایین رمزِ قفل را بگذار، بعد روشنش کن."
                }
            })
        }

        Text("مهلتِ برگشت بدون قفل", style = MaterialTheme.typography.titleMedium)
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A value of 0 gets the "at once" label instead of a minute count.
            for (m in AppLockTimeouts) {
                FilterChip(
                    selected = timeoutMin == m,
                    onClick = { saveTimeout(m) },
                    label = { Text(if (m == 0) "همان لحظه" else "$m دقیقه") },
                )
            }
        }

        Text(
            if (state.secure.hasAppLockPin) "تغییرِ رمزِ قفل" else "گذاشتنِ رمزِ قفل",
            style = MaterialTheme.typography.titleMedium,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Changing the length does not re-trim text already typed. Save stays disabled until
            // both fields match the new length.
            for (len in listOf(4, 6)) {
                FilterChip(
                    selected = pinLength == len,
                    onClick = { pinLength = len },
                    label = { Text("$len رقم") },
                )
            }
        }
        OutlinedTextField(
            value = pin,
            onValueChange = { pin = it.filter { c -> c.isDigit() }.take(pinLength) },
            label = { Text("رمزِ قفل $pinLength رقم") },
            singleLine = true,
            visualTransformation = androidx.compose.ui.text.input.PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
        )
        OutlinedTextField(
            value = confirm,
            onValueChange = { confirm = it.filter { c -> c.isDigit() }.take(pinLength) },
            label = { Text("تکرارِ رمز") },
            singleLine = true,
            visualTransformation = androidx.compose.ui.text.input.PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
        )
        pinError?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium)
        }
        Button(
            onClick = {
                if (pin.length != pinLength) {
                    pinError = "رمزِ قفل $pinLength رقم باشد."
                } else if (pin != confirm) {
                    pinError = "دو رمز یکی نیست — دوباره بزن."
                } else {
                    pinError = null
                    // The PIN is stored before the lock is enabled, so the lock is not switched on
                    // here without a PIN. Saving a PIN always turns the lock on.
                    state.secure.setAppLockPin(pin)
                    state.secure.setAppLockEnabled(true)
                    enabled = true
                    // Clears both fields, so the entered PIN does not remain in this screen's
                    // state after saving.
                    pin = ""
                    confirm = ""
                    status = "رمزِ قفل گذاشته شد و قفل روشن است."
                }
            },
            enabled = pin.length == pinLength && confirm.length == pinLength,
            shape = RoundedCornerShape(14.dp),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("ذخیره‌ی رمزِ قفل", style = MaterialTheme.typography.bodyMedium)
        }

        if (status.isNotEmpty()) {
            Text(status, style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary)
        }
    }
}
