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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Moves an account from the old six-digit PIN to a text password. The repeat field appears only
 * while serverHasPasswordState is false.
 */
@Composable
fun MigrationScreen(state: AppState, onDone: () -> Unit) {
    // Each field keeps its MutableState holder as well as a delegated var, because submitMigration
    // takes the holders themselves and reads or sets them outside this composition.
    val oldPinState = remember { mutableStateOf("") }
    var oldPin by oldPinState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val passwordAgainState = remember { mutableStateOf("") }
    var passwordAgain by passwordAgainState
    /** True when the account already has a text password; then only the current one is asked for. */
    val serverHasPasswordState = remember { mutableStateOf(false) }
    val serverHasPassword by serverHasPasswordState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState

    EntryScaffold {
        EntryLogoHeader()
        Spacer(Modifier.height(16.dp))
        Text(
            "رمزِ متنی‌ات را انتخاب کن",
            color = EntryInk,
            style = MaterialTheme.typography.headlineMedium,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "ورود از این پس با رمزِ متنی است؛ رمزِ ۶ رقمیِ قدیمی قفلِ برنامه می‌شود " +
                "(در تنظیمات خاموش می‌شود).",
            color = EntryMuted,
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(16.dp))

        EntryErrorNote(error)

        // Digits only, at most six of them.
        EntryTextField(
            value = oldPin,
            onValueChange = { v -> oldPin = v.filter { it.isDigit() }.take(6) },
            label = "رمزِ ۶ رقمیِ قدیمی‌ات",
            true,
            isPassword = true,
            style = MaterialTheme.typography.headlineMedium,
        )
        Spacer(Modifier.height(12.dp))

        EntryTextField(
            value = password,
            onValueChange = { password = it },
            label = if (serverHasPassword) "رمزِ متنیِ فعلی‌ات" else "رمزِ متنیِ تازه — حرف + رقم + نماد",
            isPassword = true,
        )
        PasswordHints(password)

        // With an existing text password the field above asks for the current one, so no repeat is
        // needed.
        if (!serverHasPassword) {
            Spacer(Modifier.height(12.dp))
            EntryTextField(
                value = passwordAgain,
                onValueChange = { passwordAgain = it },
                label = "تکرار رمز عبور",
                isPassword = true,
            )
        }
        Spacer(Modifier.height(20.dp))

        // Showing the spinner in place of the button keeps a second submit from starting while
        // busy is true.
        if (busy) {
            CircularProgressIndicator(color = EntryPrimary)
        } else {
            // Passes holders, not values, so submitMigration reads the latest input and any state
            // it sets redraws this screen.
            EntryGoldButton(
                text = "تمام — وارد شو",
                onClick = {
                    submitMigration(
                        state, busyState, oldPinState, errorState,
                        passwordState, passwordAgainState, serverHasPasswordState, onDone,
                    )
                },
            )
        }
        Spacer(Modifier.height(12.dp))

        // Opens the forgot-password flow.
        TextButton(
            onClick = { state.showForgotPassword = true },
            modifier = Modifier.height(48.dp),
        ) {
            Text("رمز قدیمی را فراموش کرده‌ام", textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(16.dp))
        LegalFooter()
    }
}
