package com.raldavia.malyaar.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.raldavia.malyaar.util.EntryValidation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file shows one part of a larger set of top-level functions for the authentication screens.
// This part covers the flow that submits a migration to a new password, the handling of its result,
// and the choose-password screen with its state readers and writers.
// Used from other parts of the file:
//   @Composable private fun PasswordHints(s: String)
//   private fun migrationOldPin(state: MutableState<String>): String
//   private fun migrationPassword(state: MutableState<String>): String
//   private fun migrationPasswordAgain(state: MutableState<String>): String
//   private fun migrationUseExisting(state: MutableState<Boolean>): Boolean
//   private fun setMigrationUseExisting(state: MutableState<Boolean>, z: Boolean)
//   private fun isMigrationBusy(state: MutableState<Boolean>): Boolean
//   private fun setMigrationBusy(state: MutableState<Boolean>, z: Boolean)
//   private fun setMigrationError(state: MutableState<String?>, s: String?)
//   private fun setChoosePassword(state: MutableState<String>, s: String)
//   private fun setChoosePasswordAgain(state: MutableState<String>, s: String)
//   private fun setChooseError(state: MutableState<String?>, s: String?)
private fun submitMigration(
    state: AppState,
    busy: MutableState<Boolean>,
    oldPin: MutableState<String>,
    error: MutableState<String?>,
    password: MutableState<String>,
    passwordAgain: MutableState<String>,
    useExistingPassword: MutableState<Boolean>,
    onDone: () -> Unit,
) {
    // Re-entry guard: a second submit while a request is in flight returns here, so only one
    // migration runs at a time.
    if (isMigrationBusy(busy)) return
    // Checks run old PIN, then new password, then the match, and the first failure is the only
    // error shown. Busy is not set on a failed check, so the user can retry at once.
    if (!EntryValidation.isValidPin(migrationOldPin(oldPin))) {
        setMigrationError(error, "رمزِ ۶ رقمیِ قدیمی‌ات را درست بده.")
        return
    }
    if (!EntryValidation.isValidPassword(migrationPassword(password))) {
        setMigrationError(error, "رمزِ متنی باید دست‌کم ۸ حرف، با حرف + رقم + نماد باشد.")
        return
    }
    if (migrationPassword(password) != migrationPasswordAgain(passwordAgain)) {
        setMigrationError(error, "دو رمز یکی نیست — دوباره بزن.")
        return
    }
    // The old error is cleared and busy is set before any work starts. Every branch below must
    // clear busy again, or the form stays locked.
    setMigrationError(error, null)
    setMigrationBusy(busy, true)

    // This path is taken after the server has reported an existing password (see
    // submitMigrationResult). Here the password field holds the current server password, not a new
    // one.
    if (migrationUseExisting(useExistingPassword)) {
        state.scope.launch(Dispatchers.IO) {
            val ok = state.migrateWithExistingPassword(migrationOldPin(oldPin), migrationPassword(password))
            // State writes and onDone run on Main. The migration call itself stays on IO.
            withContext(Dispatchers.Main) {
                setMigrationBusy(busy, false)
                if (ok) onDone() else setMigrationError(error, "رمزِ فعلی یا رمزِ ۶ رقمی درست نیست — دوباره بزن.")
            }
        }
    } else {
        // The result comes back through the callback. submitMigrationResult clears busy for every
        // outcome.
        state.migrateToPassword(migrationOldPin(oldPin), migrationPassword(password)) { result ->
            submitMigrationResult(result, onDone, busy, useExistingPassword, error)
        }
    }
}


private fun submitMigrationResult(
    result: AppState.MigrateResult,
    onDone: () -> Unit,
    busy: MutableState<Boolean>,
    useExistingPassword: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // Busy is cleared first so that every result, including failures, makes the form usable again.
    setMigrationBusy(busy, false)
    when (result) {
        is AppState.MigrateResult.Success -> onDone()
        is AppState.MigrateResult.ServerHasPassword -> {
            // The flag is flipped so the next submit goes through migrateWithExistingPassword
            // instead of migrateToPassword.
            setMigrationUseExisting(useExistingPassword, true)
            setMigrationError(
                error,
                "این حساب از پیش رمزِ متنی دارد — همان رمزِ فعلی‌ات را بزن (نه رمزِ تازه).",
            )
        }
        is AppState.MigrateResult.LocalFailed ->
            setMigrationError(error, "رمزِ ۶ رقمیِ قدیمی اشتباه است — دوباره بزن. داده‌ات دست نخورده است.")
        is AppState.MigrateResult.ServerFailed ->
            setMigrationError(error, "به سرور نرسید — اینترنت را چک کن و دوباره بگو.")
    }
}


// -----------------------------------------------------------------------------
// ChoosePasswordScreen
// -----------------------------------------------------------------------------


@Composable
fun ChoosePasswordScreen(state: AppState, onDone: () -> Unit) {
    // remember keeps these values across recompositions only. They reset when the screen leaves
    // composition.
    val password = remember { mutableStateOf("") }
    val passwordAgain = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    EntryScaffold {
        EntryLogoHeader()
        Spacer(Modifier.height(16.dp))
        Text(
            text = "رمزِ متنی‌ات را انتخاب کن",
            style = MaterialTheme.typography.headlineMedium,
            color = EntryInk,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "دست‌کم ۸ حرف: حرف + رقم + نماد. مثال: Sample@11",
            style = MaterialTheme.typography.bodyLarge,
            color = EntryMuted,
        )
        Spacer(Modifier.height(16.dp))
        EntryErrorNote(message = chooseErrorValue(error))
        EntryTextField(
            value = choosePasswordValue(password),
            onValueChange = { setChoosePassword(password, it) },
            label = "رمزِ متنی — حرف + رقم + نماد",
            isPassword = true,
        )
        PasswordHints(choosePasswordValue(password))
        Spacer(Modifier.height(12.dp))
        EntryTextField(
            value = choosePasswordAgainValue(passwordAgain),
            onValueChange = { setChoosePasswordAgain(passwordAgain, it) },
            label = "تکرار رمز عبور",
            isPassword = true,
        )
        Spacer(Modifier.height(20.dp))
        // While busy, the button is replaced by a spinner. The busy check inside onClick also
        // stops a tap that arrives before that recomposition.
        if (isChooseBusy(busy)) {
            CircularProgressIndicator(color = EntryPrimary)
        } else {
            EntryGoldButton(
                text = "تمام — وارد شو",
                onClick = {
                    if (isChooseBusy(busy)) return@EntryGoldButton
                    if (!EntryValidation.isValidPassword(choosePasswordValue(password))) {
                        // Validation failures return before busy is set, so the button stays
                        // active.
                        setChooseError(error, "رمزِ متنی باید دست‌کم ۸ حرف، با حرف + رقم + نماد باشد.")
                        return@EntryGoldButton
                    }
                    if (choosePasswordValue(password) != choosePasswordAgainValue(passwordAgain)) {
                        setChooseError(error, "دو رمز یکی نیست — دوباره بزن.")
                        return@EntryGoldButton
                    }
                    setChooseError(error, null)
                    setChooseBusy(busy, true)
                    state.scope.launch(Dispatchers.IO) {
                        val ok = state.choosePassword(choosePasswordValue(password))
                        // The busy reset and onDone run on Main after choosePassword finishes on
                        // IO. Busy is cleared on both success and failure.
                        withContext(Dispatchers.Main) {
                            setChooseBusy(busy, false)
                            if (ok) onDone() else setChooseError(error, "به سرور نرسید — اینترنت را چک کن و دوباره بگو.")
                        }
                    }
                },
            )
        }
        Spacer(Modifier.height(16.dp))
        LegalFooter()
    }
}


/**
 * These small readers and writers go straight to MutableState.value. Writes trigger recomposition
 * of the readers in ChoosePasswordScreen.
 */
private fun choosePasswordValue(state: MutableState<String>): String = state.value


private fun choosePasswordAgainValue(state: MutableState<String>): String = state.value


private fun isChooseBusy(state: MutableState<Boolean>): Boolean = state.value


private fun setChooseBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}


private fun chooseErrorValue(state: MutableState<String?>): String? = state.value
