/*
 * Builds the account-entry and lock screens in Compose: phone-and-password login with an e-mailed
 * six-digit code step and a Google sign-in branch, moving from an old six-digit PIN to a text
 * password, choosing, resetting and changing the account password, a password gate, and app-lock
 * unlock and settings. Each screen keeps its fields, busy flag and error text in remembered
 * MutableState holders and passes those holders to top-level helpers. The helpers validate input,
 * launch work on state.scope with Dispatchers.IO and switch to Dispatchers.Main to write results
 * back. A successful login stores the session in state.secure (token, hasServerPassword,
 * account_phone) before the local store is unlocked and navigation runs. A password reset re-keys
 * the local database from a recovery blob before it logs in with the new password.
 */
package com.raldavia.malyaar.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raldavia.malyaar.data.DbCrypto
import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.net.MalyaarApi
import com.raldavia.malyaar.util.DariNumbers
import com.raldavia.malyaar.util.EntryValidation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Draws one line under a password field. It shows nothing while the field is empty, a
 * strong-password note when EntryValidation.passwordMissing returns an empty list, and otherwise
 * the missing items joined with the Persian comma. The list is computed before the empty check, so
 * it is also computed for an empty password but not shown. MigrationScreen, ChoosePasswordScreen
 * and the two-parameter ForgotPasswordScreen use it; ChangePasswordScreen builds the same text
 * inline without these colors.
 */
@Composable
private fun PasswordHints(password: String) {
    val missing = EntryValidation.passwordMissing(password)
    if (password.isEmpty()) return
    if (missing.isEmpty()) {
        Text(
            text = "رمز قوی است.",
            color = EntryPrimary,
            style = MaterialTheme.typography.bodySmall,
        )
    } else {
        Text(
            text = "هنوز لازم است: ${missing.joinToString("، ")}.",
            color = EntryMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

// LoginScreen keeps the login form state, starts the Google sign-in and the code timers, and
// lays out the phone, password, Google and verification-code steps.
@Composable
fun LoginScreen(
    state: AppState,
    onDone: () -> Unit,
    note: String? = null,
) {
    // The phone starts from the account_phone preference that an earlier login saved, so a
    // returning user only types the password; with nothing stored it is empty. All holders below
    // are handed by reference to the top-level helpers, which write to them from Dispatchers.Main
    // after their background calls finish.
    val phone = remember {
        mutableStateOf(state.secure.getPref("account_phone") ?: "")
    }
    val password = remember { mutableStateOf("") }
    // codeStep switches the whole screen between the phone/password form and the six-digit code
    // form. handleDoLoginResult sets it for a password login and the Google CodeRequired event
    // sets it through setErrorFlag. backFromCode clears it, and so does a verified Google code
    // whose account already has a password.
    val codeStep = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val code = remember { mutableStateOf("") }
    // The masked address and the server message fill the two hint lines of the code form; when
    // either is empty its line falls back or is hidden.
    val codeEmailMasked = remember { mutableStateOf("") }
    val codeMessage = remember { mutableStateOf("") }
    // codeError paints the boxes red after a failure. codeSuccess is set once the server accepts a
    // code and then blocks auto-submit, the verify button and resend until onSuccessDone acts on
    // the result.
    val codeError = remember { mutableStateOf(false) }
    val codeSuccess = remember { mutableStateOf(false) }
    // A counter rather than a flag. Each failed code bumps it, which relaunches the LaunchedEffect
    // keyed on it and reaches CodeBoxes as shakeKey, so two failures in a row still give two
    // shakes. Zero means no failure yet, and the effect skips that value.
    val codeShakeKey = remember { mutableStateOf(0) }
    // Seconds left on the code; 600 is ten minutes and is shown as 10:00.
    val codeCountdown = remember { mutableStateOf(600) }
    // Bumped each time a new code is issued, so the countdown effect restarts at 600 even when
    // codeStep was already true and did not change.
    val resendKey = remember { mutableStateOf(0) }
    // googleBusy covers the gap between the tap and the first event. googlePolling is on while
    // Google is open outside the app (the Waiting event) and shows the waiting row with its cancel
    // button. googleInfo is the non-error Google text shown above the form.
    val googleBusy = remember { mutableStateOf(false) }
    val googleInfo = remember { mutableStateOf<String?>(null) }
    val googlePolling = remember { mutableStateOf(false) }
    // googleCodeFlow marks a code step opened by Google. It changes what onSuccessDone does and is
    // passed to resendCode as the resend lock. googleVerified and googlePendingOut hold a Google
    // result for an account with a password until doLogin confirms the typed password.
    val googleCodeFlow = remember { mutableStateOf(false) }
    val googleVerified = remember { mutableStateOf(false) }
    val googlePendingOut = remember { mutableStateOf<MalyaarApi.VerifyOut?>(null) }
    // Holds the VerifyOut from an accepted code until CodeBoxes calls onSuccessDone, which reads
    // it to finish the login.
    val pendingVerify = remember { mutableStateOf<MalyaarApi.VerifyOut?>(null) }
    val resendBusy = remember { mutableStateOf(false) }
    // One runner per time the screen enters composition. It is built with the AppState and is the
    // only runner startGoogle and the cancel button act on.
    val signinRunner = remember { GoogleSigninRunner(state) }

    // Cancels a sign-in that is still running when the screen leaves composition. The false
    // argument is passed as it is, while the on-screen cancel button calls cancel() with no
    // argument.
    DisposableEffect(Unit) {
        onDispose { signinRunner.cancel(false) }
    }

    // Hands events from GoogleSigninResumeEffect to handleGoogleEvent, the same handler
    // startGoogle gives the runner, so events from either path update the holders the same way.
    GoogleSigninResumeEffect(signinRunner, { event ->
        handleGoogleEvent(state, googleBusy, googlePolling, googleInfo, googlePendingOut, googleVerified, phone, password, error, codeStep, codeEmailMasked, codeMessage, code, codeError, codeSuccess, googleCodeFlow, resendKey, event)
    })

    // Auto-submit once all six digits are entered
    LaunchedEffect(code.value) {
        // Keyed on code.value, so it runs after every edit. It submits only while the code form is
        // showing, exactly six characters are present, no request is in flight and no code was
        // accepted. After a failure applyCodeFailure empties the code, so the same wrong digits
        // are not sent again; typing a sixth digit later fires a new submit, and submitCode still
        // checks that all six are digits.
        if (codeStep.value && code.value.length == 6 && !busy.value && !codeSuccess.value) {
            submitCode(state, busy, codeSuccess, code, error, phone, pendingVerify, codeShakeKey, codeError)
        }
    }

    // Runs after each failed submit. It waits 650 ms, then empties the boxes and drops the red
    // mark so the user can type again. The key starts at 0 and this branch skips that value, so
    // nothing happens when the screen first appears.
    LaunchedEffect(codeShakeKey.value) {
        if (codeShakeKey.value > 0) {
            delay(650)
            code.value = ""
            codeError.value = false
        }
    }

    // Restarts whenever the code step opens or a new code is issued. A changed key cancels the
    // previous loop, so only one countdown runs. Leaving the code step relaunches the effect with
    // codeStep false, which returns at once and stops the timer. Once a code is accepted the
    // effect returns without resetting the count.
    LaunchedEffect(codeStep.value, resendKey.value) {
        if (!codeStep.value || codeSuccess.value) return@LaunchedEffect
        codeCountdown.value = 600
        // Counts down one second at a time; from 600 it reaches 0 after about ten minutes and the
        // timer text switches to the expired message. Submitting is not blocked by the count, so
        // an expired code still goes to the server, which gives the answer.
        while (codeCountdown.value > 0) {
            delay(1000)
            codeCountdown.value -= 1
        }
    }

    // Also clears googleCodeFlow, so a later code step from a password login is not routed through
    // the Google branch of onSuccessDone.
    fun backFromCode() {
        // Leaves codeEmailMasked, codeMessage and codeSuccess as they are. The next code step,
        // from handleDoLoginResult or the Google CodeRequired event, resets them before it opens.
        codeStep.value = false
        code.value = ""
        error.value = null
        googleCodeFlow.value = false
    }

    EntryScaffold {
        // The title and subtitle change with codeStep; on the code step the subtitle is an empty
        // string.
        EntryLogoHeader(
            if (codeStep.value) "مال\u200cیار" else "خوش آمدی",
            if (codeStep.value) "" else "ورود به مال\u200cیار",
        )
        Spacer(Modifier.height(16.dp))
        if (!codeStep.value) {
            // Phone + password login
            if (note != null) {
                Text(text = note, style = MaterialTheme.typography.bodyLarge, color = EntryPrimary)
                Spacer(Modifier.height(8.dp))
            }
            EntryErrorNote(error.value)
            // googleInfo carries Google progress and hand-off text (waiting, verified, needs a
            // phone) and is drawn in the primary color rather than as an error.
            googleInfo.value?.let { info ->
                Text(
                    text = info,
                    style = MaterialTheme.typography.bodyMedium,
                    color = EntryPrimary,
                )
                Spacer(Modifier.height(8.dp))
            }
            // Keeps only digits and at most 10 of them. Char.isDigit also accepts non-Latin
            // decimal digits, so those pass this filter and are left to isValidAfghanMobile.
            // Editing the phone after Google verified an account drops the parked Google result,
            // so that session can't be finished under another number, and doLogin falls back to a
            // normal password login.
            EntryTextField(
                value = phone.value,
                onValueChange = {
                    val clean = it.filter { c -> c.isDigit() }.take(10)
                    phone.value = clean
                    if (googleVerified.value) {
                        googleVerified.value = false
                        googlePendingOut.value = null
                        googleInfo.value = null
                    }
                },
                label = "شماره تلفن",
                icon = Icons.Filled.Smartphone,
            )
            Spacer(Modifier.height(12.dp))
            EntryTextField(
                value = password.value,
                onValueChange = { password.value = it },
                label = "رمز عبور",
                isPassword = true,
                icon = Icons.Filled.Lock,
            )
            Spacer(Modifier.height(20.dp))
            // While busy, a spinner replaces the login button, so a second tap can't reach
            // doLogin; doLogin also returns early on busy.
            if (busy.value) {
                CircularProgressIndicator(color = EntryPrimary)
            } else {
                EntryGoldButton(
                    text = "ورود",
                    onClick = {
                        doLogin(
                            state, busy, phone, error, password, googleVerified, googlePendingOut,
                            onDone, codeEmailMasked, codeMessage, code, codeError, codeSuccess,
                            codeStep, resendKey,
                        )
                    },
                )
            }
            Spacer(Modifier.height(4.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Sets a flag on AppState instead of navigating; whatever reads showForgotPassword
                // decides what appears.
                TextButton(
                    onClick = { state.showForgotPassword = true },
                    modifier = Modifier.height(48.dp),
                ) {
                    Text("فراموشی رمز")
                }
                TextButton(
                    onClick = { state.navigate(Screen.Onboarding) },
                    modifier = Modifier.height(48.dp),
                ) {
                    Text("ثبت\u200cنام")
                }
            }
            OrDivider()
            Spacer(Modifier.height(8.dp))
            // The Google row has three states. Polling (Google open outside the app) shows a
            // waiting line with cancel. googleBusy (started, no event yet) shows a spinner.
            // Otherwise the sign-in button shows.
            if (googlePolling.value) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = EntryPrimary,
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(
                        text = "در انتظار گوگل…",
                        style = MaterialTheme.typography.titleMedium,
                        color = EntryInk,
                    )
                }
                Spacer(Modifier.height(8.dp))
                // Clears the Google flags here instead of waiting for an event, so the sign-in
                // button returns as soon as the runner is cancelled.
                TextButton(
                    onClick = {
                        signinRunner.cancel()
                        googlePolling.value = false
                        googleBusy.value = false
                        googleInfo.value = null
                    },
                    modifier = Modifier.height(48.dp),
                ) {
                    Text("لغو")
                }
            } else if (googleBusy.value) {
                CircularProgressIndicator(color = EntryPrimary)
            } else {
                GoogleSignInButton(onClick = {
                    startGoogle(
                        signinRunner, googleBusy, googlePolling, error, googleInfo, state,
                        googlePendingOut, googleVerified, phone, password, codeStep, codeEmailMasked,
                        codeMessage, code, codeError, codeSuccess, googleCodeFlow, resendKey,
                    )
                })
            }
            Spacer(Modifier.height(8.dp))
            TextButton(
                onClick = { state.navigate(Screen.Onboarding) },
                modifier = Modifier.height(48.dp),
            ) {
                Text("بازگشت")
            }
            Spacer(Modifier.weight(1f))
            LegalFooter()
        } else {
            // 6-digit code
            Text(
                text = "کدِ ورود را بزن",
                style = MaterialTheme.typography.headlineMedium,
                color = EntryInk,
            )
            Spacer(Modifier.height(8.dp))
            // Uses the message the server sent with the code when there is one, and otherwise a
            // fixed default line.
            val hint = codeMessage.value.ifEmpty { "کد ۶ رقمی به ایمیلت فرستاده شد." }
            Text(
                text = hint,
                style = MaterialTheme.typography.bodyLarge,
                color = EntryInk,
            )
            // The masked address line appears only when the server returned one.
            if (codeEmailMasked.value.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "کد به ${codeEmailMasked.value} فرستاده شد.",
                    style = MaterialTheme.typography.bodyLarge,
                    color = EntryPrimary,
                )
            }
            Spacer(Modifier.height(16.dp))
            EntryErrorNote(error.value)
            Text(
                text = "کد ۶ رقمیِ جیمیل",
                style = MaterialTheme.typography.labelLarge,
                color = EntryPrimary,
            )
            Spacer(Modifier.height(8.dp))
            // An edit clears the text error but not codeError. The red mark goes when the shake
            // effect fires or when a new code step resets it. codeSuccess reaches CodeBoxes as
            // success and shakeKey drives its shake.
            CodeBoxes(
                code = code.value,
                onCodeChange = {
                    code.value = it
                    error.value = null
                },
                error = codeError.value,
                shakeKey = codeShakeKey.value,
                success = codeSuccess.value,
                onSuccessDone = {
                    val out = pendingVerify.value
                    if (out != null) {
                        // Runs when CodeBoxes calls back after an accepted code and does nothing
                        // without a stored result. A Google code is handled here rather than in
                        // finishLogin because the password field may be empty. An account with a
                        // password returns to the form with googleVerified set, so doLogin checks
                        // the typed password against this result. An account without one gets its
                        // session and goes to ChoosePassword.
                        if (googleCodeFlow.value) {
                            googleCodeFlow.value = false
                            if (out.hasPassword) {
                                googlePendingOut.value = out
                                googleVerified.value = true
                                // Takes the phone from the account record when it has one, so the
                                // form shows the number tied to the Google account; an empty value
                                // leaves the field as it is.
                                out.account.optString("phone").takeIf { it.isNotEmpty() }
                                    ?.let { phone.value = it }
                                password.value = ""
                                codeStep.value = false
                                googleInfo.value =
                                    "کد تایید شد — حالا رمزِ متنی\u200cات را بزن تا دکان باز شود."
                            } else {
                                // No password yet, so the token is stored with hasServerPassword
                                // false and the phone saved before the move to ChoosePassword,
                                // whose passwordSet call then runs under this session.
                                state.secure.token = out.token
                                state.secure.hasServerPassword = false
                                state.secure.putPref("account_phone", phone.value)
                                state.navigate(Screen.ChoosePassword)
                            }
                        } else {
                            // A password login that needed a code: finishLogin uses the phone and
                            // password still in the form to unlock the local store.
                            finishLogin(state, onDone, phone, password, out)
                        }
                    }
                },
                autoFocus = true,
            )
            Spacer(Modifier.height(20.dp))
            // After acceptance a disabled button takes the place of the verify button, so no
            // second submit can start while CodeBoxes finishes. Its disabled colors match the
            // enabled ones, so it does not look greyed out.
            if (codeSuccess.value) {
                Button(
                    onClick = {},
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    enabled = false,
                    shape = RoundedCornerShape(28.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = EntryGlassStrong,
                        contentColor = EntryPrimary,
                        disabledContainerColor = EntryGlassStrong,
                        disabledContentColor = EntryPrimary,
                    ),
                    border = BorderStroke(1.dp, EntryBorder),
                ) {
                    Text("ورود")
                }
            } else if (busy.value) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = EntryPrimary,
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(
                        text = "در حال تایید…",
                        style = MaterialTheme.typography.titleMedium,
                        color = EntryInk,
                    )
                }
            } else {
                EntryGlassButton(
                    text = "تایید کن",
                    onClick = {
                        submitCode(state, busy, codeSuccess, code, error, phone, pendingVerify, codeShakeKey, codeError)
                    },
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Resend is off while a resend, a verify or an accepted code is pending;
                // resendCode checks the same three flags again.
                val resendEnabled = !resendBusy.value && !busy.value && !codeSuccess.value
                TextButton(
                    onClick = {
                        resendCode(
                            state, busy, resendBusy, codeSuccess, googleCodeFlow, error, phone, password, onDone,
                            codeEmailMasked, codeMessage, code, codeError, resendKey,
                        )
                    },
                    modifier = Modifier.height(48.dp),
                    enabled = resendEnabled,
                ) {
                    Text("ارسال مجدد")
                }
                // Splits the remaining seconds into minutes and seconds, for example 75 into 01:15
                // and 600 into 10:00, formats each with two digits and passes the text through
                // DariNumbers.toFa. At 0 the expired text shows in the error color.
                val timerText = if (codeCountdown.value > 0) {
                    val m = codeCountdown.value / 60
                    val s = codeCountdown.value % 60
                    DariNumbers.toFa(String.format("%02d:%02d", m, s))
                } else {
                    "کد منقضی شد"
                }
                Text(
                    text = timerText,
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (codeCountdown.value > 0) EntryMuted else EntryError,
                )
            }
            if (resendBusy.value) {
                Text(
                    text = "کدِ تازه فرستاده می\u200cشود…",
                    style = MaterialTheme.typography.bodySmall,
                    color = EntryMuted,
                )
            }
            Spacer(Modifier.height(8.dp))
            TextButton(
                onClick = { backFromCode() },
                modifier = Modifier.height(48.dp),
            ) {
                Text("بازگشت")
            }
            Spacer(Modifier.height(16.dp))
            LegalFooter()
        }
    }
}

/**
 * The read and set helpers below only read or write the holder passed in, and their names don't
 * limit which state they serve. handleGoogleEvent and handleGoogleReady open and close the code
 * step through setErrorFlag, set googleVerified and codeSuccess through setDoneFlag, set
 * googleCodeFlow through setShownFlag and bump resendKey through readCount and setCount.
 */
private fun readPhone(phone: MutableState<String>) = phone.value

private fun setPhoneText(phone: MutableState<String>, value: String) { phone.value = value }

private fun readPassword(password: MutableState<String>) = password.value

private fun setPasswordText(password: MutableState<String>, value: String) { password.value = value }

internal fun setLoadingFlag(loading: MutableState<Boolean>, value: Boolean) { loading.value = value }

private fun readLoadingFlag(loading: MutableState<Boolean>) = loading.value

private fun readStatusText(status: MutableState<String?>) = status.value

private fun setStatusText(status: MutableState<String?>, value: String?) { status.value = value }

private fun setErrorText(error: MutableState<String?>, value: String?) { error.value = value }

private fun readErrorFlag(isError: MutableState<Boolean>) = isError.value

internal fun setErrorFlag(isError: MutableState<Boolean>, value: Boolean) { isError.value = value }

private fun readEmail(email: MutableState<String>) = email.value

private fun setEmailMasked(email: MutableState<String>, value: String) { email.value = value }

private fun readMessage(message: MutableState<String>) = message.value

private fun setMessageFa(message: MutableState<String>, value: String) { message.value = value }

private fun readCode(code: MutableState<String>) = code.value

private fun setCodeText(code: MutableState<String>, value: String) { code.value = value }

private fun readResendFlag(resendWait: MutableState<Boolean>) = resendWait.value

internal fun readAttempts(attempts: MutableState<Int>) = attempts.value

internal fun setAttempts(attempts: MutableState<Int>, value: Int) { attempts.value = value }

private fun readRateLimitedFlag(rateLimited: MutableState<Boolean>) = rateLimited.value

private fun readCounter(counter: MutableState<Int>): Int = counter.value

private fun setCounter(counter: MutableState<Int>, value: Int) { counter.value = value }

internal fun readCount(count: MutableState<Int>) = count.value

internal fun setCount(count: MutableState<Int>, value: Int) { count.value = value }

private fun readConsentFlag(consent: MutableState<Boolean>) = consent.value

internal fun setConsentFlag(consent: MutableState<Boolean>, value: Boolean) { consent.value = value }

private fun readVerifyOut(verifyOut: MutableState<MalyaarApi.VerifyOut?>): MalyaarApi.VerifyOut? = verifyOut.value

private fun setVerifyOut(verifyOut: MutableState<MalyaarApi.VerifyOut?>, value: MalyaarApi.VerifyOut?) { verifyOut.value = value }

private fun readBusyFlag(busy: MutableState<Boolean>) = busy.value

private fun setBusyFlag(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

private fun readStartedFlag(googleStarted: MutableState<Boolean>) = googleStarted.value

private fun setStartedFlag(googleStarted: MutableState<Boolean>, value: Boolean) { googleStarted.value = value }

private fun readGoogleMessage(googleMessage: MutableState<String?>): String? = googleMessage.value

private fun readDoneFlag(done: MutableState<Boolean>) = done.value

internal fun setDoneFlag(done: MutableState<Boolean>, value: Boolean) { done.value = value }

private fun readVerifyOutValue(verifyOut: MutableState<MalyaarApi.VerifyOut?>) = verifyOut.value

private fun readShownFlag(codeShown: MutableState<Boolean>) = codeShown.value

private fun setShownFlag(codeShown: MutableState<Boolean>, value: Boolean) { codeShown.value = value }

/**
 * Completes a password login with the server's VerifyOut, and the order of steps matters. The
 * token, the password flag, the phone and the shop list are stored before unlockWithPassword opens
 * the local store. tryLinkPendingGoogle then runs under the new session, so a link token left by a
 * NeedsPhone event can be used. Only after that does onNavigateHome leave the screen.
 * handleDoLoginResult and handleResendCodeResult call it for a direct login, and onSuccessDone
 * calls it after a code.
 */
internal fun finishLogin(
    st: AppState,
    onNavigateHome: () -> Unit,
    phone: MutableState<String>,
    password: MutableState<String>,
    out: MalyaarApi.VerifyOut,
) {
    st.secure.token = out.token
    // Set to true because this path is only reached through a login that used a text password.
    st.secure.hasServerPassword = true
    st.secure.putPref("account_phone", readPhone(phone))
    st.accountShops = out.shops
    st.unlockWithPassword(readPassword(password))
    st.tryLinkPendingGoogle()
    onNavigateHome()
}

/**
 * Same steps as finishLogin, but the password arrives as a plain String that doLogin captured when
 * it launched its check. Edits to the field during that check therefore don't change the password
 * that unlocks the store.
 */
internal fun finishGoogleLogin(st: AppState, onNavigateHome: () -> Unit, phone: MutableState<String>, out: MalyaarApi.VerifyOut, password: String) {
    st.secure.token = out.token
    st.secure.hasServerPassword = true
    st.secure.putPref("account_phone", readPhone(phone))
    st.accountShops = out.shops
    st.unlockWithPassword(password)
    st.tryLinkPendingGoogle()
    onNavigateHome()
}

/**
 * Writes the Ok value of a link result into state.googleLinkMessage when invoked. The cast
 * requires r to be ApiResult.Ok, and a Fail throws ClassCastException, so the caller picks this
 * class or LinkGoogleFailCoroutine by the result's type.
 */
internal class LinkGoogleOkCoroutine(
    private val state: AppState,
    private val r: ApiResult<String>
) {
    operator fun invoke() {
        state.googleLinkMessage = (r as ApiResult.Ok).value
    }
}

/**
 * Fail counterpart of LinkGoogleOkCoroutine. It writes messageFa and needs r to be ApiResult.Fail,
 * or the cast throws.
 */
internal class LinkGoogleFailCoroutine(
    private val state: AppState,
    private val r: ApiResult<String>
) {
    operator fun invoke() {
        state.googleLinkMessage = (r as ApiResult.Fail).messageFa
    }
}

/**
 * Handles a finished Google sign-in. When the account already has a password, no session is opened
 * yet. The result is parked in verifyOut, googleVerified is set, the phone is filled from the
 * account, the password field is emptied and the code step is closed, so the next doLogin checks
 * the typed password before finishGoogleLogin runs. Without a password, the token is stored with
 * hasServerPassword false, the account phone is saved if present and the user is sent to
 * ChoosePassword.
 */
private fun handleGoogleReady(
    st: AppState,
    verifyOut: MutableState<MalyaarApi.VerifyOut?>,
    googleVerified: MutableState<Boolean>,
    phone: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String?>,
    googleMessage: MutableState<String?>,
    codeStep: MutableState<Boolean>,
    out: MalyaarApi.VerifyOut,
) {
    // An empty phone means the account record has none; both branches then keep the phone already
    // on screen or in the preferences.
    val accPhone = out.account.optString("phone")
    if (out.hasPassword) {
        // Account already has a password: ask for it before opening the app.
        setVerifyOut(verifyOut, out); setDoneFlag(googleVerified, true)
        if (accPhone.isNotEmpty()) setPhoneText(phone, accPhone)
        setPasswordText(password, ""); setErrorText(error, null)
        setStatusText(googleMessage, "گوگل تایید شد — حالا رمزِ متنی‌ات را بزن تا دکان باز شود.")
        setErrorFlag(codeStep, false)
    } else {
        st.secure.token = out.token
        st.secure.hasServerPassword = false
        if (accPhone.isNotEmpty()) st.secure.putPref("account_phone", accPhone)
        st.accountShops = out.shops
        st.navigate(Screen.ChoosePassword)
    }
}

/**
 * Maps each GoogleSigninEvent onto the login holders. Every branch clears googleBusy, and every
 * branch except Waiting also clears the started (polling) flag. Waiting keeps polling on while
 * Google is open outside the app. Ready goes to handleGoogleReady. CodeRequired opens the code
 * step in Google mode. NeedsPhone keeps the link token on AppState so a later login can attach it
 * through tryLinkPendingGoogle. Failed shows the server's text as the error.
 */
private fun handleGoogleEvent(
    st: AppState,
    googleBusy: MutableState<Boolean>,
    googleStarted: MutableState<Boolean>,
    googleMessage: MutableState<String?>,
    verifyOut: MutableState<MalyaarApi.VerifyOut?>,
    googleVerified: MutableState<Boolean>,
    phone: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String?>,
    codeStep: MutableState<Boolean>,
    codeEmail: MutableState<String>,
    codeMessage: MutableState<String>,
    code: MutableState<String>,
    codeError: MutableState<Boolean>,
    codeSuccess: MutableState<Boolean>,
    googleCodeFlow: MutableState<Boolean>,
    resendKey: MutableState<Int>,
    event: GoogleSigninEvent,
) {
    when (event) {
        // Google opened outside the app; keep the started flag until the user returns.
        is GoogleSigninEvent.Waiting -> {
            setBusyFlag(googleBusy, false)
            setStartedFlag(googleStarted, true)
            setStatusText(googleMessage, "گوگل باز شد — با جیمیلت وارد شو، بعد برگرد به برنامه.")
        }
        is GoogleSigninEvent.Ready -> {
            setBusyFlag(googleBusy, false); setStartedFlag(googleStarted, false)
            handleGoogleReady(st, verifyOut, googleVerified, phone, password, error, googleMessage, codeStep, event.out)
        }
        // Show the inline code step and bump resendKey so its countdown restarts.
        is GoogleSigninEvent.CodeRequired -> {
            setBusyFlag(googleBusy, false); setStartedFlag(googleStarted, false)
            // The phone comes from the event, so the later submitCode sends the number tied to the
            // Google account, not whatever was typed before.
            setPhoneText(phone, event.phone)
            setEmailMasked(codeEmail, event.emailMasked)
            setMessageFa(codeMessage, event.messageFa)
            // The code, its error mark and the success flag left from an earlier code step are reset
            // so they do not carry into the new one.
            setCodeText(code, ""); setErrorFlag(codeError, false); setDoneFlag(codeSuccess, false)
            setShownFlag(googleCodeFlow, true)
            setErrorFlag(codeStep, true)
            setCount(resendKey, readCount(resendKey) + 1)
        }
        is GoogleSigninEvent.NeedsPhone -> {
            setBusyFlag(googleBusy, false); setStartedFlag(googleStarted, false)
            // Stored on AppState rather than in a holder, so it outlives this screen, for example
            // across a move to Onboarding for sign-up.
            st.pendingGoogleLinkToken = event.linkToken
            setStatusText(googleMessage, event.messageFa + " با شماره و رمزت وارد شو یا ثبت‌نام کن — بعد گوگل وصل می‌شود.")
        }
        is GoogleSigninEvent.Failed -> { setBusyFlag(googleBusy, false); setStartedFlag(googleStarted, false); setErrorText(error, event.messageFa) }
    }
}

/** Starts Google sign-in unless one is already busy or started; events go to [handleGoogleEvent]. */
private fun startGoogle(
    runner: GoogleSigninRunner,
    googleBusy: MutableState<Boolean>,
    googleStarted: MutableState<Boolean>,
    error: MutableState<String?>,
    googleMessage: MutableState<String?>,
    st: AppState,
    verifyOut: MutableState<MalyaarApi.VerifyOut?>,
    googleVerified: MutableState<Boolean>,
    phone: MutableState<String>,
    password: MutableState<String>,
    codeStep: MutableState<Boolean>,
    codeEmail: MutableState<String>,
    codeMessage: MutableState<String>,
    code: MutableState<String>,
    codeError: MutableState<Boolean>,
    codeSuccess: MutableState<Boolean>,
    googleCodeFlow: MutableState<Boolean>,
    resendKey: MutableState<Int>,
) {
    // Returns while a sign-in is in flight (busy) or waiting on Google (started), so repeated taps
    // start only one runner. The previous error and info text are cleared before the start.
    if (readBusyFlag(googleBusy) || readStartedFlag(googleStarted)) return
    setBusyFlag(googleBusy, true); setErrorText(error, null); setStatusText(googleMessage, null)
    runner.start { event ->
        handleGoogleEvent(st, googleBusy, googleStarted, googleMessage, verifyOut, googleVerified, phone, password, error, codeStep, codeEmail, codeMessage, code, codeError, codeSuccess, googleCodeFlow, resendKey, event)
    }
}

/**
 * Validates the form, then runs one of two logins on Dispatchers.IO. The phone must pass
 * isValidAfghanMobile and the password must be non-empty, or an error is shown and nothing starts.
 * With a parked Google result the typed password is checked and applyGoogleLogin finishes.
 * Otherwise passwordLogin goes to the server with the device id and label, and the Ok or Fail
 * result is handled on Main. busy is set before the launch and cleared by each result handler.
 */
private fun doLogin(
    state: AppState,
    busy: MutableState<Boolean>,
    phone: MutableState<String>,
    error: MutableState<String?>,
    password: MutableState<String>,
    googleVerified: MutableState<Boolean>,
    googlePending: MutableState<MalyaarApi.VerifyOut?>,
    onDone: () -> Unit,
    codeEmailMasked: MutableState<String>,
    codeMessage: MutableState<String>,
    code: MutableState<String>,
    codeError: MutableState<Boolean>,
    codeSuccess: MutableState<Boolean>,
    codeStep: MutableState<Boolean>,
    resendKey: MutableState<Int>
) {
    if (busy.value) return
    if (!EntryValidation.isValidAfghanMobile(phone.value)) {
        error.value = "شمارهٔ موبایل افغانستان را درست بده (۰۷…)."
        return
    }
    if (password.value.isEmpty()) {
        error.value = "رمزت را بزن."
        return
    }
    error.value = null
    busy.value = true

    // Both conditions are needed. googleVerified and the parked result are always set and cleared
    // together here, and the !! below relies on the result being non-null at this moment on the
    // main thread.
    if (googleVerified.value && googlePending.value != null) {
        val out = googlePending.value!!
        // The password is copied before the launch, so the background check and finishGoogleLogin
        // both use the value typed at tap time.
        val p = password.value
        state.scope.launch(Dispatchers.IO) {
            // || short-circuits, so the server passwordCheck with the Google token is only called
            // when verifyPasswordLocal fails. Any non-Ok server answer counts as a wrong password.
            val ok = state.verifyPasswordLocal(p) || state.api.passwordCheck(p, out.token).let { it is ApiResult.Ok }
            withContext(Dispatchers.Main) {
                applyGoogleLogin(ok, out, p, busy, googlePending, googleVerified, state, onDone, phone, error)
            }
        }
        return
    }

    state.scope.launch(Dispatchers.IO) {
        // phone.value and password.value are read from the IO coroutine when the call starts. An
        // Ok result carries either Direct (a session at once) or CodeRequired (an e-mailed code),
        // and handleDoLoginResult handles both.
        when (val r = state.api.passwordLogin(phone.value, password.value, state.deviceId, state.deviceLabel)) {
            is ApiResult.Ok -> withContext(Dispatchers.Main) {
                handleDoLoginResult(
                    r, busy, state, onDone, phone, password, codeEmailMasked, codeMessage, code,
                    codeError, codeSuccess, codeStep, resendKey
                )
            }
            is ApiResult.Fail -> withContext(Dispatchers.Main) {
                handleDoLoginFailure(r, busy, error)
            }
        }
    }
}

/**
 * Verifies the six-digit code with passwordLoginVerifyCode for the phone in the form. It skips
 * when a request is running or a code was already accepted, so the auto-submit effect and the
 * button can't send twice. The regex needs exactly six digits: "12345" or "12a456" show the format
 * error without a request. Ok goes to applyCodeVerified and Fail to applyCodeFailure, both on
 * Main.
 */
private fun submitCode(
    state: AppState,
    busy: MutableState<Boolean>,
    codeSuccess: MutableState<Boolean>,
    code: MutableState<String>,
    error: MutableState<String?>,
    phone: MutableState<String>,
    pendingVerify: MutableState<MalyaarApi.VerifyOut?>,
    codeShakeKey: MutableState<Int>,
    codeError: MutableState<Boolean>
) {
    if (busy.value || codeSuccess.value) return
    if (!code.value.matches(Regex("^\\d{6}$"))) {
        error.value = "کد ۶ رقمی را درست بده."
        return
    }
    error.value = null
    busy.value = true
    state.scope.launch(Dispatchers.IO) {
        when (val r = state.api.passwordLoginVerifyCode(phone.value, code.value, state.deviceId, state.deviceLabel)) {
            is ApiResult.Ok -> withContext(Dispatchers.Main) {
                applyCodeVerified(r, busy, pendingVerify, codeSuccess)
            }
            is ApiResult.Fail -> withContext(Dispatchers.Main) {
                applyCodeFailure(r, busy, error, codeShakeKey, codeError, code)
            }
        }
    }
}

/**
 * Gets a fresh code by repeating passwordLogin with the phone and password still in the form, the
 * same call that issued the first code. A Direct answer finishes the login through
 * handleResendCodeResult. CodeRequired refreshes the hint text and restarts the countdown. It uses
 * resendBusy rather than busy, so the verify spinner and button are not affected.
 */
private fun resendCode(
    state: AppState,
    busy: MutableState<Boolean>,
    resendBusy: MutableState<Boolean>,
    codeSuccess: MutableState<Boolean>,
    resendLocked: MutableState<Boolean>,
    error: MutableState<String?>,
    phone: MutableState<String>,
    password: MutableState<String>,
    onDone: () -> Unit,
    codeEmailMasked: MutableState<String>,
    codeMessage: MutableState<String>,
    code: MutableState<String>,
    codeError: MutableState<Boolean>,
    resendKey: MutableState<Int>
) {
    // The same three flags that disable the resend button, checked again in case a tap arrives as
    // they change.
    if (busy.value || resendBusy.value || codeSuccess.value) return
    // When set, a new code can only be requested by signing in again.
    if (resendLocked.value) {
        error.value = "برای کدِ تازه، برگرد و با شماره و رمزت وارد شو — کد از همان‌جا تازه می‌شود."
        return
    }
    error.value = null
    resendBusy.value = true
    state.scope.launch(Dispatchers.IO) {
        when (val r = state.api.passwordLogin(phone.value, password.value, state.deviceId, state.deviceLabel)) {
            is ApiResult.Ok -> withContext(Dispatchers.Main) {
                handleResendCodeResult(
                    r, resendBusy, state, onDone, phone, password, codeEmailMasked, codeMessage, code,
                    codeError, resendKey
                )
            }
            is ApiResult.Fail -> withContext(Dispatchers.Main) {
                applyResendFailure(r, resendBusy, error)
            }
        }
    }
}

/** Finishes a Google-verified sign-in once the password was confirmed; otherwise shows an error. */
private fun applyGoogleLogin(
    ok: Boolean,
    out: MalyaarApi.VerifyOut,
    pwd: String,
    busy: MutableState<Boolean>,
    googlePending: MutableState<MalyaarApi.VerifyOut?>,
    googleVerified: MutableState<Boolean>,
    state: AppState,
    onDone: () -> Unit,
    phone: MutableState<String>,
    error: MutableState<String?>,
) {
    // busy is cleared first for both outcomes. On success the parked Google state is dropped
    // before finishGoogleLogin, so it can't be reused. On failure it is kept, so the user can
    // retype the password without signing in with Google again.
    busy.value = false
    if (ok) {
        googleVerified.value = false
        googlePending.value = null
        finishGoogleLogin(state, onDone, phone, out, pwd)
    } else {
        error.value = "رمز رسمی را به‌درستی وارد کن."
    }
}

/** Code accepted: keep the verified result for the next step. */
private fun applyCodeVerified(
    r: ApiResult.Ok<MalyaarApi.VerifyOut>,
    busy: MutableState<Boolean>,
    pendingVerify: MutableState<MalyaarApi.VerifyOut?>,
    codeSuccess: MutableState<Boolean>,
) {
    // Both writes happen within one main-thread call, so the recomposition that shows the success
    // state already has the result in pendingVerify for onSuccessDone.
    busy.value = false
    codeSuccess.value = true
    pendingVerify.value = r.value
}

/** Wrong/expired code: error message, red fields and a shake. */
private fun applyCodeFailure(
    r: ApiResult.Fail,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    codeShakeKey: MutableState<Int>,
    codeError: MutableState<Boolean>,
    code: MutableState<String>,
) {
    // Empties the code at once and bumps codeShakeKey; the shake effect clears the code again
    // after 650 ms and drops codeError. Every failure is treated the same here, a network error as
    // well as a wrong code.
    busy.value = false
    error.value = r.messageFa
    code.value = ""
    codeError.value = true
    codeShakeKey.value++
}

/** Resend failed: show the error. */
private fun applyResendFailure(
    r: ApiResult.Fail,
    resendBusy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // Only resendBusy is cleared; the code step, its code and its countdown stay as they were.
    resendBusy.value = false
    error.value = r.messageFa
}

/**
 * Handles a successful passwordLogin on Main; the cast assumes Ok, and doLogin only calls it from
 * its Ok branch. Direct finishes the login with the form's phone and password. CodeRequired fills
 * the hint lines and resets the code, its red mark and any accepted flag left from an earlier code
 * step. It then opens the code step and bumps resendKey, so the countdown starts at 600 even if
 * the step was already open.
 */
internal fun handleDoLoginResult(
    result: ApiResult<MalyaarApi.PasswordLoginResult>,
    busy: MutableState<Boolean>,
    appState: AppState,
    onDone: () -> Unit,
    phone: MutableState<String>,
    password: MutableState<String>,
    codeEmailMasked: MutableState<String>,
    codeMessage: MutableState<String>,
    code: MutableState<String>,
    codeError: MutableState<Boolean>,
    codeSuccess: MutableState<Boolean>,
    codeStep: MutableState<Boolean>,
    resendKey: MutableState<Int>
) {
    busy.value = false
    when (val out = (result as ApiResult.Ok).value) {
        is MalyaarApi.PasswordLoginResult.Direct ->
            finishLogin(appState, onDone, phone, password, out.out)

        is MalyaarApi.PasswordLoginResult.CodeRequired -> {
            codeEmailMasked.value = out.emailMasked
            codeMessage.value = out.messageFa
            code.value = ""
            codeError.value = false
            codeSuccess.value = false
            codeStep.value = true
            resendKey.value += 1
        }
    }
}

/**
 * Maps the known failure codes no_password and wrong_password to local text; any other code shows
 * the server's messageFa. The cast assumes a Fail, which is the only branch doLogin calls it from.
 */
internal fun handleDoLoginFailure(
    result: ApiResult<MalyaarApi.PasswordLoginResult>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>
) {
    busy.value = false
    val fail = result as ApiResult.Fail
    error.value = when (fail.code) {
        "no_password" ->
            "این حساب هنوز رمزِ متنی ندارد — با کدِ ایمیلی وارد شو و رمز بگذار."
        "wrong_password" -> "رمز اشتباه است — دوباره بزن."
        else -> fail.messageFa
    }
}

/**
 * Same result as applyCodeVerified, but it takes the general ApiResult and casts it to Ok, so a
 * Fail passed here throws ClassCastException.
 */
internal fun handleSubmitCodeResult(
    result: ApiResult<MalyaarApi.VerifyOut>,
    busy: MutableState<Boolean>,
    pendingVerify: MutableState<MalyaarApi.VerifyOut?>,
    codeSuccess: MutableState<Boolean>
) {
    busy.value = false
    pendingVerify.value = (result as ApiResult.Ok).value
    codeSuccess.value = true
}

/**
 * Unlike applyCodeFailure, which shakes on any failure, this one shakes only for wrong_code and
 * otherwise empties the code without the red mark. For example, wrong_code moves shakeKey from 2
 * to 3 and sets codeError, while a network failure leaves both alone and empties the boxes.
 */
internal fun handleSubmitCodeFailure(
    result: ApiResult<MalyaarApi.VerifyOut>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    codeShakeKey: MutableState<Int>,
    codeError: MutableState<Boolean>,
    code: MutableState<String>
) {
    busy.value = false
    val fail = result as ApiResult.Fail
    error.value = fail.messageFa
    // A wrong code shakes and flags the field; any other failure clears the entered code.
    if (fail.code == "wrong_code") {
        codeShakeKey.value += 1
        codeError.value = true
    } else {
        code.value = ""
    }
}

/**
 * Like handleDoLoginResult but for a resend. It leaves codeSuccess and codeStep alone because
 * resendCode only runs while the code step is open and no code has been accepted.
 */
internal fun handleResendCodeResult(
    result: ApiResult<MalyaarApi.PasswordLoginResult>,
    resendBusy: MutableState<Boolean>,
    appState: AppState,
    onDone: () -> Unit,
    phone: MutableState<String>,
    password: MutableState<String>,
    codeEmailMasked: MutableState<String>,
    codeMessage: MutableState<String>,
    code: MutableState<String>,
    codeError: MutableState<Boolean>,
    resendKey: MutableState<Int>
) {
    resendBusy.value = false
    when (val out = (result as ApiResult.Ok).value) {
        is MalyaarApi.PasswordLoginResult.Direct ->
            finishLogin(appState, onDone, phone, password, out.out)

        is MalyaarApi.PasswordLoginResult.CodeRequired -> {
            codeEmailMasked.value = out.emailMasked
            codeMessage.value = out.messageFa
            code.value = ""
            codeError.value = false
            resendKey.value += 1
        }
    }
}

/**
 * Shows the server's text after a failed resend; the cast assumes a Fail.
 */
internal fun handleResendCodeFailure(
    result: ApiResult<MalyaarApi.PasswordLoginResult>,
    resendBusy: MutableState<Boolean>,
    error: MutableState<String?>
) {
    resendBusy.value = false
    error.value = (result as ApiResult.Fail).messageFa
}

/**
 * An extension form of applyGoogleLogin on AppState. It clears busy, and on a confirmed password
 * it drops the parked Google result and finishes through finishGoogleLogin with this AppState;
 * otherwise it shows the wrong-password text and keeps the parked result.
 */
internal fun AppState.loginDoLoginResult(
    ok: Boolean,
    out: MalyaarApi.VerifyOut,
    pw: String,
    busy: MutableState<Boolean>,
    googlePendingOut: MutableState<MalyaarApi.VerifyOut?>,
    googleVerified: MutableState<Boolean>,
    onNavigateAfterLogin: () -> Unit,
    phone: MutableState<String>,
    error: MutableState<String?>
) {
    busy.value = false
    if (ok) {
        googlePendingOut.value = null
        googleVerified.value = false
        finishGoogleLogin(this, onNavigateAfterLogin, phone, out, pw)
    } else error.value =
        "رمز اشتباه است — دوباره بزن."
}

/**
 * Moves an account from the old six-digit PIN to a text password. The screen starts in
 * new-password mode with two fields. If the server reports that the account already has a
 * password, submitMigrationResult flips serverHasPassword: the second field disappears, the label
 * asks for the current password and the next submit takes the existing-password path. Holders are
 * kept beside the delegated vars because submitMigration needs the holders.
 */
@Composable
fun MigrationScreen(state: AppState, onDone: () -> Unit) {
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

        // The confirm field shows only in new-password mode, and submitMigration skips the match
        // check in existing-password mode.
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

        // While busy a spinner replaces the button, and submitMigration also returns early on
        // busy.
        if (busy) {
            CircularProgressIndicator(color = EntryPrimary)
        } else {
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

/**
 * Checks in order: busy, the old PIN through isValidPin, the text password through
 * isValidPassword, and in new-password mode that both fields match. The password rule applies in
 * existing-password mode too. Existing mode runs migrateWithExistingPassword on IO and gets a
 * Boolean back. New mode calls migrateToPassword with a callback whose MigrateResult is mapped in
 * submitMigrationResult. Both result paths clear busy.
 */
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
    if (isMigrationBusy(busy)) return
    if (!EntryValidation.isValidPin(migrationOldPin(oldPin))) {
        setMigrationError(error, "رمزِ ۶ رقمیِ قدیمی‌ات را درست بده.")
        return
    }
    if (!EntryValidation.isValidPassword(migrationPassword(password))) {
        setMigrationError(error, "رمزِ متنی باید دست‌کم ۸ حرف، با حرف + رقم + نماد باشد.")
        return
    }
    if (!migrationUseExisting(useExistingPassword) && migrationPassword(password) != migrationPasswordAgain(passwordAgain)) {
        setMigrationError(error, "دو رمز یکی نیست — دوباره بزن.")
        return
    }
    setMigrationError(error, null)
    setMigrationBusy(busy, true)

    if (migrationUseExisting(useExistingPassword)) {
        state.scope.launch(Dispatchers.IO) {
            // The old PIN and the current password are read inside the IO coroutine when the call
            // starts.
            val ok = state.migrateWithExistingPassword(migrationOldPin(oldPin), migrationPassword(password))
            withContext(Dispatchers.Main) {
                setMigrationBusy(busy, false)
                if (ok) onDone() else setMigrationError(error, "رمزِ فعلی یا رمزِ ۶ رقمی درست نیست — دوباره بزن.")
            }
        }
    } else {
        // Unlike the branch above, no coroutine is launched here; migrateToPassword receives a
        // callback, and submitMigrationResult writes the holders from it.
        state.migrateToPassword(migrationOldPin(oldPin), migrationPassword(password)) { result ->
            submitMigrationResult(result, onDone, busy, useExistingPassword, error)
        }
    }
}


private fun migrationOldPin(state: MutableState<String>): String = state.value

private fun migrationPassword(state: MutableState<String>): String = state.value

private fun migrationPasswordAgain(state: MutableState<String>): String = state.value

private fun migrationUseExisting(state: MutableState<Boolean>): Boolean = state.value

private fun setMigrationUseExisting(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isMigrationBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setMigrationBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun setMigrationError(state: MutableState<String?>, value: String?) { state.value = value }


/**
 * Holds a MigrateResult together with its callback, so the call can be made later by invoking the
 * object; invoke only passes the result on.
 */
internal class MigratePasswordResultAction(
    private val onResult: (AppState.MigrateResult) -> Unit,
    private val result: AppState.MigrateResult
) {
    operator fun invoke() {
        onResult(result)
    }
}

/**
 * Clears busy first. Success leaves through onDone. ServerHasPassword switches the screen to
 * existing-password mode and explains why in the error line. LocalFailed and ServerFailed each
 * show their own message and keep the form as it was for another try.
 */
private fun submitMigrationResult(
    result: AppState.MigrateResult,
    onDone: () -> Unit,
    busy: MutableState<Boolean>,
    useExistingPassword: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    setMigrationBusy(busy, false)
    when (result) {
        is AppState.MigrateResult.Success -> onDone()
        is AppState.MigrateResult.ServerHasPassword -> {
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
    // Sets the first text password for an account that signed in without one; handleGoogleReady
    // and onSuccessDone both navigate here. Both fields must pass isValidPassword and match before
    // passwordSet is called. The example in the hint, Sample@11, has nine characters with letters,
    // a digit and a symbol.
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
        // While busy a spinner replaces the button; the onClick also checks busy so a tap that
        // lands before the spinner is drawn does nothing.
        if (isChooseBusy(busy)) {
            CircularProgressIndicator(color = EntryPrimary)
        } else {
            EntryGoldButton(
                text = "تمام — وارد شو",
                onClick = {
                    if (isChooseBusy(busy)) return@EntryGoldButton
                    if (!EntryValidation.isValidPassword(choosePasswordValue(password))) {
                        setChooseError(error, "رمزِ متنی باید دست‌کم ۸ حرف، با حرف + رقم + نماد باشد.")
                        return@EntryGoldButton
                    }
                    if (choosePasswordValue(password) != choosePasswordAgainValue(passwordAgain)) {
                        setChooseError(error, "دو رمز یکی نیست — دوباره بزن.")
                        return@EntryGoldButton
                    }
                    setChooseError(error, null)
                    setChooseBusy(busy, true)
                    // submitChoosePassword clears busy on both success and failure, on Main.
                    state.scope.launch(Dispatchers.IO) {
                        submitChoosePassword(state, password, onDone, busy, error)
                    }
                },
            )
        }
        Spacer(Modifier.height(16.dp))
        LegalFooter()
    }
}


/**
 * Plain accessors for the ChoosePasswordScreen holders; each only reads or writes the holder
 * passed in.
 */
private fun choosePasswordValue(state: MutableState<String>): String = state.value


private fun choosePasswordAgainValue(state: MutableState<String>): String = state.value


private fun isChooseBusy(state: MutableState<Boolean>): Boolean = state.value


private fun setChooseBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}


private fun chooseErrorValue(state: MutableState<String?>): String? = state.value


private fun setChoosePassword(state: MutableState<String>, value: String) {
    state.value = value
}


private fun setChoosePasswordAgain(state: MutableState<String>, value: String) {
    state.value = value
}


private fun setChooseError(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Ends an existing-password migration from a Boolean: it clears busy, then calls onDone on true or
 * shows an error text on false, the same outcome as the inline code in submitMigration's
 * existing-password branch.
 */
private fun migrationSubmitDone(
    ok: Boolean,
    onDone: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    busy.value = false
    if (ok) onDone() else {
        error.value = "رمزِ قدیمی یا رمزِ فعلی اشتباه است — دوباره بزن."
    }
}

/**
 * Runs on the caller's dispatcher (ChoosePasswordScreen launches it on IO), calls passwordSet with
 * only the new password, and hands the result to Main. On Ok, applyChoosePasswordSuccess sets the
 * server-password flag and opens the local store with the same password before onDone. On Fail the
 * server's text is shown and both fields keep their values.
 */
internal suspend fun submitChoosePassword(
  state: AppState,
  password: MutableState<String>,
  onDone: () -> Unit,
  busy: MutableState<Boolean>,
  error: MutableState<String?>,
) {
  val result = state.api.passwordSet(password.value)
  when (result) {
    is ApiResult.Ok ->
      withContext(Dispatchers.Main) { applyChoosePasswordSuccess(state, onDone, busy, password) }
    is ApiResult.Fail ->
      withContext(Dispatchers.Main) { applyChoosePasswordFailure(result, busy, error) }
  }
}

/**
 * busy is cleared and hasServerPassword set before unlockWithPassword, so the flag is already true
 * when the store opens and onDone navigates away.
 */
internal fun applyChoosePasswordSuccess(
  state: AppState,
  onDone: () -> Unit,
  busy: MutableState<Boolean>,
  password: MutableState<String>,
) {
  busy.value = false
  state.secure.hasServerPassword = true
  state.unlockWithPassword(password.value)
  onDone()
}

/**
 * Shows the server's text; the cast assumes a Fail, which is the only branch submitChoosePassword
 * calls it from.
 */
internal fun applyChoosePasswordFailure(
  result: ApiResult<String>,
  busy: MutableState<Boolean>,
  error: MutableState<String?>,
) {
  busy.value = false
  error.value = (result as ApiResult.Fail).messageFa
}

/**
 * Two-step reset. Step 0 asks for the phone and sends a code with passwordForgot. Any other step
 * takes the code and a new password, calls passwordReset, re-wraps the local key through
 * resetPasswordWithRecovery and then logs in with forgotPasswordSubmitReset. done holds a success
 * text; once it is set, it shows with a button that clears state.showForgotPassword. The back
 * button calls onDone directly.
 */
@Composable
fun ForgotPasswordScreen(state: AppState, onDone: () -> Unit) {
    // Prefilled from the saved account phone, or empty if none is stored.
    // The holders are kept beside the delegated vars because the forgotPassword* helpers take them.
    val phoneState = remember { mutableStateOf(state.secure.getPref("account_phone") ?: "") }
    var phone by phoneState
    var code by remember { mutableStateOf("") }
    val newPasswordState = remember { mutableStateOf("") }
    var newPassword by newPasswordState
    var newPasswordAgain by remember { mutableStateOf("") }
    val stepState = remember { mutableStateOf(0) }
    var step by stepState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val doneState = remember { mutableStateOf<String?>(null) }
    val done by doneState

    // Validates the number, sets busy and sends the trimmed phone. The result handlers are
    // extensions on busyState so they can clear it: success moves to step 1 and clears the error,
    // and failure stays on step 0 with the server's text.
    fun sendCode() {
        if (busy) return
        if (!EntryValidation.isValidAfghanMobile(phone)) {
            error = "شمارهٔ موبایل افغانستان را درست بده (۰۷…)."
            return
        }
        busy = true; error = null
        state.scope.launch(Dispatchers.IO) {
            when (val r = state.api.passwordForgot(phone.trim())) {
                is ApiResult.Ok -> withContext(Dispatchers.Main) { busyState.forgotPasswordSendCodeDone(stepState, errorState) }
                is ApiResult.Fail -> withContext(Dispatchers.Main) { busyState.forgotPasswordSendCodeFailed(r, errorState) }
            }
        }
    }

    // Checks for a blank code or password first, then isValidPassword, then that the two
    // new-password fields match. The phone and code are trimmed before sending, and the new
    // password is sent as typed.
    fun submitReset() {
        if (code.isBlank() || newPassword.isBlank()) { error = "رمزِ جدید و کد لازم است."; return }
        if (!EntryValidation.isValidPassword(newPassword)) { error = "رمزِ تازه باید دست‌کم ۸ حرف، با حرف + رقم + نماد باشد."; return }
        if (newPassword != newPasswordAgain) { error = "تکرار رمز عبور با رمز عبور اصلی یکی نیست."; return }
        busy = true; error = null
        state.scope.launch(Dispatchers.IO) {
            when (val r = state.api.passwordReset(phone.trim(), code.trim(), newPassword)) {
                // Re-wrap the local key with the new password using the blob the server returned.
                // On failure busy is cleared and no login is tried.
                is ApiResult.Ok -> state.resetPasswordWithRecovery(newPassword, r.value.wrappedKeyBlob) { ok, msg ->
                    if (!ok) {
                        busy = false
                        error = msg
                        return@resetPasswordWithRecovery
                    }
                    // The login starts in a new IO coroutine from inside the recovery callback. A
                    // non-null msg from a successful recovery becomes the success text, and a
                    // fixed line is used when msg is null.
                    state.scope.launch(Dispatchers.IO) {
                        state.forgotPasswordSubmitReset(
                            phoneState, newPasswordState, msg ?: "رمزِ تازه گذاشته شد — با رمزِ جدید وارد شو.",
                            onDone, busyState, errorState, doneState,
                        )
                    }
                }
                is ApiResult.Fail -> withContext(Dispatchers.Main) { busyState.forgotPasswordResetFailed(r, errorState) }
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
        // done is set after a reset and login, or after a reset whose login needs an e-mail code;
        // the button then closes the flow through state.showForgotPassword.
        if (done != null) {
            Text(done!!, color = EntryPrimary, style = MaterialTheme.typography.bodyLarge)
        }
        if (done != null) {
            Spacer(Modifier.height(12.dp))
            EntryGoldButton("برگرد به ورود", { state.showForgotPassword = false })
        }
        // step is only ever 0 or 1 in this screen, so else is the code-and-password step.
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
                if (busy) CircularProgressIndicator(color = EntryPrimary) else EntryGoldButton("کد بفرست", {
                    sendCode()
                })
            }
            else -> {
                Text("کد ۶ رقمیِ جیمیل", color = EntryPrimary, style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.height(8.dp))
                // error is always false here, so these boxes never show the red mark or the shake;
                // failures appear only in EntryErrorNote.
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
                // Goes back to step 0 without clearing the code or the passwords; a new code
                // request moves the screen forward again.
                TextButton(onClick = { step = 0 }, modifier = Modifier.height(48.dp)) {
                    Text("شماره غلط بود؟ دوباره بفرست", color = EntryMuted, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = onDone, modifier = Modifier.height(48.dp)) {
            Text("← برگشت", color = EntryMuted, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(16.dp))
        LegalFooter()
    }
}

/**
 * Extension on the busy holder, called on Main after passwordForgot succeeds: it clears busy,
 * moves the screen to step 1 and clears the error.
 */
internal fun MutableState<Boolean>.forgotPasswordSendCodeDone(
    step: MutableState<Int>,
    err: MutableState<String?>
) {
    value = false
    step.value = 1
    err.value = null
}

/**
 * Clears busy and shows the server's text; the cast assumes a Fail.
 */
internal fun MutableState<Boolean>.forgotPasswordSendCodeFailed(
    res: ApiResult<String>,
    err: MutableState<String?>
) {
    value = false
    err.value = (res as ApiResult.Fail).messageFa
}

/**
 * Same as forgotPasswordSendCodeFailed but for a failed passwordReset; the cast assumes a Fail.
 */
internal fun MutableState<Boolean>.forgotPasswordResetFailed(
    r: ApiResult<MalyaarApi.PasswordResetOut>,
    err: MutableState<String?>
) {
    value = false
    err.value = (r as ApiResult.Fail).messageFa
}

/**
 * Logs in with the new password after the reset. Direct stores the token, the password flag and
 * the phone, sets the success text and calls onBack, which the screen passes as its onDone.
 * CodeRequired means the server wants an e-mail code this screen has no step for, so only the
 * phone is saved and done explains the next step. On Fail the password is already changed, so the
 * error includes the server text and AppState.back() is called.
 */
internal suspend fun AppState.forgotPasswordSubmitReset(
    phone: MutableState<String>,
    newPassword: MutableState<String>,
    successMsg: String,
    onBack: () -> Unit,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    done: MutableState<String?>
) {
    // The password is already reset at this point; log in with the new one.
    val res = api.passwordLogin(phone.value, newPassword.value, deviceId, deviceLabel)
    when (res) {
        is ApiResult.Ok -> withContext(Dispatchers.Main) {
            busy.value = false
            when (val out = res.value) {
                is MalyaarApi.PasswordLoginResult.Direct -> {
                    secure.token = out.out.token
                    secure.hasServerPassword = true
                    secure.putPref("account_phone", phone.value)
                    done.value = successMsg
                    onBack()
                }
                is MalyaarApi.PasswordLoginResult.CodeRequired -> {
                    secure.putPref("account_phone", phone.value)
                    done.value =
                        "رمز تازه شد — حالا با رمزِ تازه وارد شو؛ کدِ ایمیلی هم می\u200cخواهد."
                }
            }
        }
        is ApiResult.Fail -> withContext(Dispatchers.Main) {
            busy.value = false
            err.value = "رمز تازه شد ولی ورود نشد — با رمزِ تازه وارد شو. (${res.messageFa})"
            back()
        }
    }
}

/**
 * A separate reset flow with its own look (Surface, Field, ErrorLine, PrimaryButton) and separate
 * onBack and onDone. Step 1 sends the code. Step 2 takes the code and the new password twice,
 * resets on the server, rebuilds the local key with resetPasswordWithRecovery, logs in through
 * passwordLoginDirect and checks that the store is open before onDone. The phone starts empty
 * here, not from the saved account phone.
 */
@Composable
fun ForgotPasswordScreen(
    state: AppState,
    onBack: () -> Unit,
    onDone: () -> Unit,
) {
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val step = remember { mutableStateOf(1) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Holds the token from the post-reset login so that unsealKeyAfterLogin reads it; it stays
    // empty until then.
    val sessionToken = remember { mutableStateOf("") }

    // Same guard and validation as the other reset screen, but the phone is sent as typed, without
    // trimming.
    fun sendCode() {
        if (busy.value) return
        if (!EntryValidation.isValidAfghanMobile(phone.value)) {
            error.value = "شمارهٔ موبایل افغانستان را درست بده (۰۷…)."
            return
        }
        error.value = null; busy.value = true
        state.scope.launch(Dispatchers.IO) {
            when (val r = state.api.passwordForgot(phone.value)) {
                is ApiResult.Ok -> withContext(Dispatchers.Main) {
                    busy.value = false
                    step.value = 2
                    error.value = null
                }
                is ApiResult.Fail -> withContext(Dispatchers.Main) {
                    busy.value = false
                    error.value = r.messageFa
                }
            }
        }
    }

    fun submitReset() {
        if (busy.value) return
        // Exactly six digits: "12345" or "1234567" fail here without a request.
        if (!Regex("^\\d{6}$").matches(code.value)) {
            error.value = "کد ۶ رقم باشد."
            return
        }
        if (!EntryValidation.isValidPassword(newPassword.value)) {
            error.value =
                "رمزِ تازه باید دست‌کم ۸ حرف، با حرف + رقم + نماد باشد."
            return
        }
        if (newPassword.value != confirm.value) {
            error.value = "دو رمز تازه یکی نیست — دوباره بزن."
            return
        }
        error.value = null; busy.value = true
        state.scope.launch(Dispatchers.IO) {
            when (val r = state.api.passwordReset(phone.value, code.value, newPassword.value)) {
                is ApiResult.Ok -> {
                    // Re-wrap the stored key with the new password using the blob the server returned.
                    val pwd = newPassword.value
                    val blob = r.value.wrappedKeyBlob
                    state.resetPasswordWithRecovery(pwd, blob) { ok, msg ->
                        if (!ok) {
                            busy.value = false
                            error.value = msg
                            return@resetPasswordWithRecovery
                        }
                        state.scope.launch(Dispatchers.IO) {
                            // passwordLoginDirect turns a CodeRequired answer into a Fail with
                            // code_required, so the Fail branch below covers both a rejected login
                            // and a login that asks for an e-mail code.
                            when (val login = state.passwordLoginDirect(phone.value, newPassword.value)) {
                                is ApiResult.Ok -> {
                                    withContext(Dispatchers.Main) {
                                        // Stored on Main before unsealing, which reads it back
                                        // from sessionToken.
                                        sessionToken.value = login.value.token
                                    }
                                    withContext(Dispatchers.IO) {
                                        // Runs on IO after the token write on Main has finished,
                                        // because withContext(Main) returns only when its block
                                        // completes. unsealKeyAfterLogin stores the session and
                                        // reports whether the database is open.
                                        val unlocked = state.unsealKeyAfterLogin(sessionToken.value)
                                        if (unlocked) {
                                            withContext(Dispatchers.Main) {
                                                state.refreshOnline()
                                                onDone()
                                            }
                                        } else {
                                            withContext(Dispatchers.Main) {
                                                busy.value = false
                                                error.value =
                                                    "کلید بازیابی نشد — بار دیگر تلاش کن."
                                            }
                                        }
                                    }
                                }
                                is ApiResult.Fail -> launch(Dispatchers.Main) {
                                    busy.value = false
                                    error.value = "رمز عوض شد؛ خطای ورود: ${login.messageFa}"
                                }
                            }
                        }
                    }
                }
                is ApiResult.Fail -> withContext(Dispatchers.Main) {
                    busy.value = false
                    error.value = r.messageFa
                }
            }
        }
    }

    Surface(color = MalyaarBgTop, modifier = Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(Dimens.Lg),
        ) {
            Spacer(Modifier.height(Dimens.Md))
            Text(
                "فراموشی رمز",
                color = MalyaarInk,
                fontSize = Type.Display,
                fontWeight = FontWeight.Black,
            )
            Spacer(Modifier.height(Dimens.Xs))
            Text(
                if (step.value == 1) {
                    "شمارهٔ موبایلت را بده — یک کد یک‌بار مصرف برایت می‌فرستیم."
                } else {
                    "کد ۶ رقمی که رسید را همراه با رمز تازه وارد کن."
                },
                color = MalyaarMuted,
                fontSize = Type.Body,
            )
            Spacer(Modifier.height(Dimens.Xl))
            if (step.value == 1) {
                // The Done key on the phone field sends the code, like the button.
                Field("موبایل", phone, ImeAction.Done, { sendCode() })
            } else {
                // The Next action on the code field and on the first password field runs an empty
                // lambda, so it triggers nothing of its own.
                Field("کد ۶ رقمی", code, ImeAction.Next, { }, KeyboardType.Number)
                Spacer(Modifier.height(Dimens.Md))
                Field(
                    "رمزِ تازه",
                    newPassword,
                    ImeAction.Next,
                    { },
                    KeyboardType.Password,
                    secure = true,
                )
                Spacer(Modifier.height(Dimens.Md))
                Field(
                    "تکرار رمزِ تازه",
                    confirm,
                    ImeAction.Done,
                    { submitReset() },
                    KeyboardType.Password,
                    secure = true,
                )
            }
            ErrorLine(error.value)
            Spacer(Modifier.height(Dimens.Xl))
            // While busy the label shows "..." but the button stays enabled; sendCode and
            // submitReset return early on busy.
            PrimaryButton(
                label = if (busy.value) {
                    "..."
                } else {
                    if (step.value == 1) "ارسال کد" else "بازنشانی"
                },
                onClick = {
                    if (step.value == 1) sendCode() else submitReset()
                },
            )
            // The hint under the button also works as a way back to step 1. A tap clears the code
            // and sets the error to an empty string, which ErrorLine treats as no error.
            if (step.value == 2) {
                Spacer(Modifier.height(Dimens.Md))
                Text(
                    "تا ۱۰ دقیقه اعتبار دارد و یک‌بار مصرف است",
                    color = MalyaarMuted,
                    fontSize = Type.Caption,
                    modifier =
                    Modifier
                        .fillMaxWidth()
                        .clickable { error.value = ""; step.value = 1; code.value = "" },
                )
            }
            Spacer(Modifier.height(Dimens.Md))
            Text(
                "← برگشت",
                color = MalyaarMuted,
                fontSize = Type.Caption,
                modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable { onBack() },
            )
        }
    }
}

/**
 * A labelled single-line TextField bound directly to a String holder; both the Done and Next IME
 * actions call onImeAction. A secure field with a NumberPassword keyboard and more than four
 * characters turns every character into a bullet with an identity offset mapping, which is valid
 * because the masked text has the same length. Other secure fields use
 * PasswordVisualTransformation, and non-secure fields show plain text.
 */
@Composable
private fun Field(
    label: String,
    text: MutableState<String>,
    ime: ImeAction,
    onImeAction: () -> Unit,
    keyboard: KeyboardType = KeyboardType.Text,
    secure: Boolean = false,
) {
    Text(label, color = MalyaarInk, fontSize = Type.Body, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(Dimens.Xs))
    TextField(
        value = text.value,
        onValueChange = { v -> text.value = v },
        singleLine = true,
        visualTransformation =
        if (secure && keyboard == KeyboardType.NumberPassword && text.value.length > 4) {
            VisualTransformation { txt ->
                val masked = "•".repeat(txt.text.length)
                TransformedText(AnnotatedString(masked), OffsetMapping.Identity)
            }
        } else {
            if (secure) PasswordVisualTransformation() else VisualTransformation.None
        },
        keyboardOptions = KeyboardOptions(imeAction = ime, keyboardType = keyboard),
        keyboardActions =
        KeyboardActions(
            onDone = { onImeAction() },
            onNext = { onImeAction() },
        ),
        textStyle = TextStyle(color = MalyaarInk, fontSize = Type.Body),
        modifier = Modifier.fillMaxWidth(),
        colors =
        TextFieldDefaults.colors(
            focusedContainerColor = MalyaarIconTile,
            unfocusedContainerColor = MalyaarIconTile,
            disabledContainerColor = MalyaarIconTile,
            focusedTextColor = MalyaarInk,
            unfocusedTextColor = MalyaarInk,
            cursorColor = MalyaarPrimary,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent,
        ),
        shape = Shapes.Input,
    )
}

/**
 * Draws nothing for null or an empty string, so callers can clear the line with either value.
 */
@Composable
private fun ErrorLine(msg: String?) {
    if (msg.isNullOrEmpty()) return
    Spacer(Modifier.height(Dimens.Sm))
    Text(
        msg,
        color = MalyaarDanger,
        fontSize = Type.Bubble,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Full-width button at least 52 dp high; the disabled state uses the primary color at 40% alpha,
 * and enabled defaults to true.
 */
@Composable
private fun PrimaryButton(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 52.dp),
        shape = Shapes.Input,
        colors =
        ButtonDefaults.buttonColors(
            containerColor = MalyaarPrimary,
            contentColor = MalyaarBgTop,
            disabledContainerColor = MalyaarPrimary.copy(alpha = 0.4f),
        ),
    ) {
        Text(label, fontSize = Type.BodyLarge, fontWeight = FontWeight.Black)
    }
}

/**
 * The password login after a reset. A phone the account knows gets its session at once; on a phone
 * new to the account the server sends an e-mail code first, which this screen has no step for, so
 * that comes back as a failure with the server's text.
 */
private fun AppState.passwordLoginDirect(phone: String, password: String): ApiResult<MalyaarApi.VerifyOut> =
    when (val r = api.passwordLogin(phone, password, deviceId, deviceLabel)) {
        is ApiResult.Ok -> when (val out = r.value) {
            is MalyaarApi.PasswordLoginResult.Direct -> ApiResult.Ok(out.out)
            is MalyaarApi.PasswordLoginResult.CodeRequired -> ApiResult.Fail("code_required", out.messageFa)
        }
        is ApiResult.Fail -> r
    }

/**
 * After the reset's login: keeps the session as [finishLogin] does. resetPasswordWithRecovery has
 * already recovered the key and opened the DB with the new password; true when it is open.
 */
private fun AppState.unsealKeyAfterLogin(token: String): Boolean {
    // The token and the flag are stored before the check, so they stay set even when the database
    // turns out locked and the screen shows its retry error.
    secure.token = token
    secure.hasServerPassword = true
    return !dbLocked
}

/**
 * Runs the recovery reset. onDone gets true on success; on failure it gets false and a message
 * saying what went wrong.
 */
internal class ResetPasswordRecoveryCoroutine(
    private val wrappedKeyBlob: String?,
    private val state: AppState,
    private val newPassword: String,
    private val onDone: (Boolean, String?) -> Unit
) {
    /**
     * A plain suspend function, not an operator, so it is called as invoke(). The checks run in
     * order: blob, on-device secret, unwrap. Each check that fails calls fail and returns before
     * anything local changes.
     */
    suspend fun invoke() {
        // Recover the local database key from the wrapped key blob + on-device secret,
        // then rekey the DB to a fresh password-derived key and store it.
        // Failures are reported on the main thread without waiting for the callback.
        val fail = { message: String ->
            state.scope.launch(Dispatchers.Main) { ResetPasswordFailAction(onDone, message)() }
        }
        val blob = wrappedKeyBlob
        // A null or empty wrappedKeyBlob stops here with a fixed message, and no key work is
        // attempted.
        if (blob.isNullOrEmpty()) {
            fail("\u0628\u0631\u0627\u06cc \u0627\u06cc\u0646 \u06af\u0648\u0634\u06cc \u0647\u0646\u0648\u0632 \u0628\u0627\u0632\u06cc\u0627\u0628\u06cc \u062a\u0646\u0638\u06cc\u0645 \u0646\u0634\u062f\u0647 \u2014 \u062f\u0627\u062f\u0647\u200c\u0627\u062a \u0627\u0645\u0646 \u0627\u0633\u062a\u060c \u0648\u0644\u06cc \u0631\u0645\u0632 \u0631\u0627 \u0628\u0627 \u06a9\u062f \u0646\u0645\u06cc\u200c\u0634\u0648\u062f \u062a\u0627\u0632\u0647 \u06a9\u0631\u062f. \u0627\u0648\u0644 \u0628\u0627 \u0631\u0645\u0632\u0650 \u0642\u062f\u06cc\u0645\u06cc \u0648\u0627\u0631\u062f \u0634\u0648 \u062a\u0627 \u0628\u0627\u0632\u06cc\u0627\u0628\u06cc \u062a\u0646\u0638\u06cc\u0645 \u0634\u0648\u062f\u061b \u0627\u06af\u0631 \u0631\u0645\u0632\u0650 \u0642\u062f\u06cc\u0645\u06cc \u0631\u0627 \u0647\u0645 \u0646\u0645\u06cc\u200c\u062f\u0627\u0646\u06cc\u060c \u0628\u0627 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u062a\u0645\u0627\u0633 \u0628\u06af\u06cc\u0631 \u2014 \u062f\u0627\u062f\u0647\u200c\u0627\u062a \u067e\u0627\u06a9 \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.")
            return
        }
        val secretBytes = state.secure.recoverySecret
        // Without the on-device recovery secret the blob can't be opened, so the method stops with
        // a fixed message.
        if (secretBytes == null) {
            fail("\u0631\u0627\u0632\u0650 \u0628\u0627\u0632\u06cc\u0627\u0628\u06cc \u0631\u0648\u06cc \u0627\u06cc\u0646 \u06af\u0648\u0634\u06cc \u0646\u06cc\u0633\u062a \u2014 \u0627\u06cc\u0646 \u06af\u0648\u0634\u06cc \u0639\u0648\u0636 \u0634\u062f\u0647 \u06cc\u0627 \u067e\u0627\u06a9 \u0634\u062f\u0647 \u0627\u0633\u062a. \u0641\u0642\u0637 \u062f\u0627\u062f\u0647\u0654 \u0647\u0645\u06af\u0627\u0645\u200c\u0634\u062f\u0647 \u0627\u0632 \u0633\u0631\u0648\u0631 \u0628\u0631\u0645\u06cc\u200c\u06af\u0631\u062f\u062f\u061b \u062f\u0627\u062f\u0647\u0654 \u0647\u0645\u06af\u0627\u0645\u200c\u0646\u0634\u062f\u0647\u0654 \u06af\u0648\u0634\u06cc\u0650 \u0642\u0628\u0644\u06cc \u0642\u0627\u0628\u0644\u200c\u0628\u0631\u06af\u0634\u062a \u0646\u06cc\u0633\u062a.")
            return
        }
        // unwrapDbKey returns null when the blob and the secret don't fit together; the method
        // stops before any rekey.
        val dbKey = DbCrypto.unwrapDbKey(blob, secretBytes)
        if (dbKey == null) {
            fail("\u0628\u0633\u062a\u0647\u0654 \u0628\u0627\u0632\u06cc\u0627\u0628\u06cc \u0628\u0627\u0632 \u0646\u0634\u062f \u2014 \u0631\u0627\u0632\u0650 \u0627\u06cc\u0646 \u06af\u0648\u0634\u06cc \u0628\u0627 \u0628\u0633\u062a\u0647 \u0646\u0645\u06cc\u200c\u062e\u0648\u0627\u0646\u062f. \u062f\u0627\u062f\u0647\u200c\u0627\u062a \u062f\u0633\u062a \u0646\u062e\u0648\u0631\u062f\u0647 \u0627\u0633\u062a\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u0628\u06af\u0648 \u06cc\u0627 \u0628\u0627 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u062a\u0645\u0627\u0633 \u0628\u06af\u06cc\u0631.")
            return
        }
        // In order: derive a key from the new password and the stored salt, rekey the database
        // from the unwrapped key to it, store the new key, reset the two recovery flags, unlock
        // with the new password and refresh the recovery blob. Success is reported on Main. Any
        // exception from these steps is caught and reported through ResetPasswordFailureAction
        // with its message.
        try {
            val salt = state.secure.dbSalt()
            val newKey = DbCrypto.deriveKey(newPassword, salt)
            state.db.rekey(dbKey, newKey)
            state.storeDbKey(newKey)
            // Both recovery flags are reset after the new key is stored and before
            // refreshRecoveryBlob runs.
            state.secure.recoveryBlobUploaded = false
            state.secure.putPrefBool("recovery_blob_unsupported", false)
            state.unlockWithPassword(newPassword)
            state.refreshRecoveryBlob()
            withContext(Dispatchers.Main) { ResetPasswordSuccessAction(onDone)() }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { ResetPasswordFailureAction(onDone, e)() }
        }
    }
}

/**
 * Calls onDone with false and the given message; used for the early checks in
 * ResetPasswordRecoveryCoroutine.
 */
internal class ResetPasswordFailAction(
    private val onDone: (Boolean, String) -> Unit,
    private val msg: String
) {
    operator fun invoke() {
        onDone(false, msg)
    }
}

/**
 * Calls onDone with false and a fixed text that ends with the exception's message in parentheses.
 */
internal class ResetPasswordFailureAction(
    private val onDone: (Boolean, String) -> Unit,
    private val e: Exception
) {
    operator fun invoke() {
        onDone(false, "\u0631\u0645\u0632 \u062a\u0627\u0632\u0647 \u0646\u0634\u062f \u2014 \u062f\u06cc\u062a\u0627\u0628\u06cc\u0633 \u0628\u0627 \u0631\u0645\u0632\u0650 \u0642\u0628\u0644\u06cc \u0633\u0631 \u062c\u0627\u06cc\u0634 \u0627\u0633\u062a. (${e.message})")
    }
}

/**
 * Calls onDone with true and a fixed success text.
 */
internal class ResetPasswordSuccessAction(
    private val onDone: (Boolean, String) -> Unit
) {
    operator fun invoke() {
        onDone(
            true,
            "\u0631\u0645\u0632 \u062a\u0627\u0632\u0647 \u06af\u0630\u0627\u0634\u062a\u0647 \u0634\u062f \u2014 \u0647\u0645\u0647\u0654 \u062f\u0627\u062f\u0647\u200c\u0627\u062a \u0633\u0631 \u062c\u0627\u06cc\u0634 \u0627\u0633\u062a\u061b \u0647\u06cc\u0686 \u0686\u06cc\u0632\u06cc\u060c \u062d\u062a\u0627 \u0647\u0645\u06af\u0627\u0645\u200c\u0646\u0634\u062f\u0647\u060c \u067e\u0627\u06a9 \u0646\u0634\u062f."
        )
    }
}

@Composable
fun AppLockScreen(state: AppState) {
    var pin by remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val forgotMode = remember { mutableStateOf(false) }
    val password = remember { mutableStateOf("") }
    val attempts = remember { mutableStateOf(0) }
    EntryScaffold {
        Spacer(Modifier.height(24.dp))
        EntryCompactHeader("قفلِ برنامه")
        Spacer(Modifier.height(24.dp))
        if (!forgotMode.value) {
            Text("رمزِ قفل را بزن", style = MaterialTheme.typography.headlineMedium, color = EntryInk)
            Text("دکان قفل است.", style = MaterialTheme.typography.bodyLarge, color = EntryMuted)
            Spacer(Modifier.height(24.dp))
            // Remembered per state, but it captures the holders errorMessage and attempts rather
            // than their values, so it always reads and writes the current ones. The lockout check
            // comes first, so no PIN is checked while locked. PinPad gets the outcome back through
            // done(true) or done(false).
            val submit = remember(state) {
                { code: String, done: (Boolean) -> Unit ->
                    if (state.secure.isAppLockPinLocked()) {
                        errorMessage.value = "زیاد اشتباه زدی — ${state.secure.appLockPinLockRemainingSeconds()} ثانیه صبر کن، بعد دوباره بزن."
                        done(false)
                    } else if (state.secure.checkAppLockPin(code)) {
                        errorMessage.value = null
                        done(true)
                    } else {
                        // isAppLockPinLocked is read again after the failed check, so the wrong
                        // PIN that triggers the lockout already shows the lockout message instead
                        // of the plain wrong-PIN text.
                        attempts.value++
                        errorMessage.value = if (state.secure.isAppLockPinLocked()) "زیاد اشتباه زدی — ۶۰ ثانیه قفل شد. صبر کن، بعد دوباره بزن." else "رمز اشتباه است — دوباره بزن."
                        done(false)
                    }
                }
            }
            // Unlocking only clears state.appLocked; PinPad receives both this lambda and submit.
            val unlock = remember(state) { { state.appLocked = false } }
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
            // Remembered per state; it reads password.value through the holder at tap time.
            // Turning the lock off also clears the stored PIN, so turning it on again needs a new
            // PIN.
            val unlock = remember(state) {
                {
                    if (state.verifyPasswordLocal(password.value)) {
                        state.secure.appLockEnabled = false
                        state.secure.clearAppLockPin()
                        state.appLocked = false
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

// Auth gate screen: collects the account password, shows an error note and a busy
// indicator, and offers an unlock action and a forgot-password action.
@Composable
fun AuthGateScreen(state: AppState, onForgotPassword: () -> Unit) {
    // Nothing here clears the typed password. After a wrong one it stays for a retry, and on
    // success onAuthGateSuccess decides what follows.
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
                // Checked again inside the click in case a tap lands before the spinner replaces
                // the button.
                if (busy.value) {
                    return@EntryGoldButton
                }
                busy.value = true
                // The check runs on the IO dispatcher, off the main thread, so the screen stays
                // responsive while the password is checked. Only a verified password runs the
                // waiting action (verifyAuthGate -> applyAuthGateResult -> onAuthGateSuccess); a
                // wrong one keeps the typed password so the user can retry.
                state.scope.launch(Dispatchers.IO) {
                    verifyAuthGate(state, password, busy, error)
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

/**
 * Checks locally first and asks the server's passwordCheck only on a local miss; this
 * passwordCheck call passes no token, unlike the Google path in doLogin. Any non-Ok server result,
 * a network failure included, counts as a wrong password.
 */
internal suspend fun verifyAuthGate(
  state: AppState,
  password: MutableState<String>,
  busy: MutableState<Boolean>,
  error: MutableState<String?>,
) {
  // The server is only asked when the local check fails.
  val ok =
    state.verifyPasswordLocal(password.value) ||
      state.api.passwordCheck(password.value) is ApiResult.Ok
  withContext(Dispatchers.Main) { applyAuthGateResult(ok, state, busy, error) }
}

/**
 * busy is cleared first for both outcomes; the error is cleared before onAuthGateSuccess so
 * nothing stale shows if the screen stays.
 */
internal fun applyAuthGateResult(
  ok: Boolean,
  state: AppState,
  busy: MutableState<Boolean>,
  error: MutableState<String?>,
) {
  busy.value = false
  if (ok) {
    error.value = null
    state.onAuthGateSuccess()
  } else {
    error.value = "رمز اشتباه است — دوباره بزن."
  }
}

@Composable
fun ChangePasswordScreen(state: AppState) {
    // ── «تغییر رمز حساب» ────────────────────────────────────────────────
    // Checks the current password, then replaces it with a new one that
    // follows the same rule as a new account's password. The old and new
    // password must differ. On success both the server and this device's
    // saved record switch to the new password.
    
    // The holders go to validateAndSubmitPasswordChange, which reads and writes them off this
    // composition.
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState          // CURRENT password
    val newPasswordState = remember { mutableStateOf("") }
    var newPassword by newPasswordState       // the new minimal password
    val confirmPasswordState = remember { mutableStateOf("") }
    var confirmPassword by confirmPasswordState
    val loadingState = remember { mutableStateOf(false) }
    val loading by loadingState
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    val errorMessage by errorMessageState
    val successMessageState = remember { mutableStateOf<String?>(null) }
    val successMessage by successMessageState

    // A plain Column instead of EntryScaffold, with TopBar whose back action calls state.back().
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
        // The same text PasswordHints builds, written inline without its colors.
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

        // While loading, a spinner replaces the button, and validateAndSubmitPasswordChange also
        // returns early on busy.
        if (loading) CircularProgressIndicator()
        else BigButton("رمز را عوض کن", {
            // Checks run in validateAndSubmitPasswordChange; the server is asked first and the
            // local database is rekeyed only once it accepted (applyChangePasswordResult).
            validateAndSubmitPasswordChange(
                state, loadingState, passwordState, errorMessageState,
                newPasswordState, confirmPasswordState, successMessageState,
            )
        })
    }
}

// Validates the change-password form: checks the current and new passwords and
// starts the update in the background when every check passes.
private fun validateAndSubmitPasswordChange(
        app: AppState,
        busy: MutableState<Boolean>,
        current: MutableState<String>,
        err: MutableState<String?>,
        newPwd: MutableState<String>,
        confirm: MutableState<String>,
        done: MutableState<String?>
) {
    // The first failing check wins: empty current password, weak new password, mismatch, then new
    // equal to current. A valid new password that matches its confirmation but equals the current
    // one is stopped only by the last check.
    if (busy.value) return
    when {
        current.value.isEmpty() -> err.value = "رمزِ فعلی را بده."
        !EntryValidation.isValidPassword(newPwd.value) -> {
            err.value = "رمزِ تازه باید دست\u200cکم ۸ حرف، با حرف + رقم + نماد باشد."
        }
        newPwd.value != confirm.value -> {
            err.value = "دو رمزِ تازه یکی نیست — دوباره بزن."
        }
        newPwd.value == current.value -> {
            err.value = "رمزِ تازه با رمزِ فعلی یکی است."
        }
        else -> {
            // The error and the success note are cleared only when every check passes.
            err.value = null
            done.value = null
            busy.value = true
            // The holders go to submitChangePassword, which asks the server before anything local
            // changes.
            app.scope.launch(Dispatchers.IO) {
                submitChangePassword(
                        app,
                        newPwd,
                        current,
                        busy,
                        confirm,
                        done,
                        err
                )
            }
        }
    }
}

/**
 * Sends the new and the old password to passwordSet on the calling (IO) dispatcher and passes any
 * result to applyChangePasswordResult on Main.
 */
internal suspend fun submitChangePassword(
  state: AppState,
  newPassword: MutableState<String>,
  oldPassword: MutableState<String>,
  busy: MutableState<Boolean>,
  newPasswordAgain: MutableState<String>,
  done: MutableState<String?>,
  error: MutableState<String?>,
) {
  val result = state.api.passwordSet(newPassword.value, oldPassword.value)
  withContext(Dispatchers.Main) {
    applyChangePasswordResult(
      result,
      state,
      busy,
      oldPassword,
      newPassword,
      newPasswordAgain,
      done,
      error,
    )
  }
}

/**
 * Only after the server has accepted does state.changePassword rekey the local store from the old
 * password to the new one. If that returns false, the server already has the new password while
 * the device keeps the old one, and the message says so. The three fields are cleared only when
 * both steps succeed.
 */
internal fun applyChangePasswordResult(
  result: ApiResult<String>,
  state: AppState,
  busy: MutableState<Boolean>,
  oldPassword: MutableState<String>,
  newPassword: MutableState<String>,
  newPasswordAgain: MutableState<String>,
  done: MutableState<String?>,
  error: MutableState<String?>,
) {
  busy.value = false
  when (result) {
    is ApiResult.Ok ->
      if (state.changePassword(oldPassword.value, newPassword.value)) {
        oldPassword.value = ""
        newPassword.value = ""
        newPasswordAgain.value = ""
        done.value =
          "رمز عوض شد. دیتابیسِ گوشی هم با رمزِ تازه قفل شد — داده\u200cات سر جایش ماند. بکاپ\u200cهای قدیمی\u200cات هنوز با رمزِ قبلی باز می\u200cشوند."
      } else {
        error.value =
          "رمز روی سرور عوض شد ولی دیتابیسِ گوشی با رمزِ تازه قفل نشد — رمزِ گوشی هنوز همان قبلی است؛ دوباره بگو."
      }
    // The server may still reject input that passed the local checks. Its known codes get
    // specific messages; any other shows the server's own text.
    is ApiResult.Fail -> error.value = when (result.code) {
      "wrong_password" -> "رمزِ فعلی اشتباه است."
      "same_password" -> "رمزِ جدید نباید با رمزِ فعلی یکی باشد."
      "weak_password" -> "رمزِ جدید هنوز کافی نیست (حداقل۸ کاراکتر و ..) " +
        "را ملاحظه کنید."
      "too_many_attempts" -> "تعداد تلاش بیش از حد شد؛ چند دقیقهٔ دیگر دوباره امتحان کنید."
      else -> result.messageFa
    }
  }
}

// Settings screen for the optional app lock: on/off switch, lock timeout choices,
// PIN length, and the fields and button for setting or changing the lock PIN.
@Composable
fun AppLockSettingsScreen(state: AppState) {
    // The switch and timeout start from state.secure and are written back on every change; pinLen
    // starts at 6 each time the screen opens.
    val appLockEnabled = remember { mutableStateOf(state.secure.appLockEnabled) }
    val timeoutMin = remember { mutableStateOf(state.secure.appLockTimeoutMin) }
    val pin = remember { mutableStateOf("") }
    val confirmPin = remember { mutableStateOf("") }
    val pinLen = remember { mutableStateOf(6) }
    var errorNote by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // Read on every recomposition, so after the button stores a PIN the title and button text
    // change on the next recomposition.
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
                        // The lock is turned on only with a PIN stored; without one the switch
                        // stays off and the message asks the user to set one below (the button
                        // there stores the PIN and turns the lock on).
                        if (hasAppLockPin) {
                            appLockEnabled.value = true
                            state.secure.appLockEnabled = true
                            message = null
                        } else {
                            message = "برای فعال‌سازی قفل، یک رمزِ ۴ یا ۶ رقمی تعیین کنید و بگذارید."
                        }
                        errorNote = null
                    } else {
                        // Turning the switch off here keeps the stored PIN, so the lock can be
                        // turned back on without a new one. With no PIN stored, the switch only
                        // shows an error and stays off.
                        if (hasAppLockPin) {
                            appLockEnabled.value = false
                            state.secure.appLockEnabled = false
                            errorNote = null
                            message = null
                        } else {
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
        // Each option writes minutes to appLockTimeoutMin; 0 is the option for locking each time
        // the app is closed.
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
                            state.secure.appLockTimeoutMin = value
                            message = null
                        }
                    )
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The radio button repeats the row's onClick, so a tap on either selects the same
                // option.
                RadioButton(
                    selected = timeoutMin.value == value,
                    onClick = {
                        timeoutMin.value = value
                        state.secure.appLockTimeoutMin = value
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
            // Only 4 or 6 can be chosen; the value limits both fields and is the exact length the
            // button requires.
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

        // The filter uses the length chosen at typing time. Switching from 6 to 4 after typing six
        // digits leaves six in the field until the next edit, and the button's length check
        // catches that.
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
        // For example, pinLen 4 with pin "123456" fails the first check, and pin "1234" with
        // confirm "1243" fails the second. The digit filters repeat the field filters.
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
            // The PIN is stored before the lock is enabled, so the lock is never on without one.
            state.secure.setAppLockPin(p)
            state.secure.appLockEnabled = true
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

// ═════════════════════════════════════════════════════════════════════
//  App lock settings.
// ═════════════════════════════════════════════════════════════════════

@Composable
fun AppLockChipsSettingsScreen(state: AppState) {
    // A second app-lock settings layout that uses chips. Unlike AppLockSettingsScreen, turning the
    // switch off here also clears the stored PIN and unlocks the app, so turning it on later needs
    // a new PIN from the fields below. status shows the result of the last action.
    var enabled by remember { mutableStateOf(state.secure.appLockEnabled) }
    var timeoutMin by remember { mutableStateOf(state.secure.appLockTimeoutMin) }
    var pin by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var pinLength by remember { mutableStateOf(6) }
    var pinError by remember { mutableStateOf<String?>(null) }
    var status by remember { mutableStateOf("") }

    // Read on every recomposition; the title line below calls hasAppLockPin again instead of using
    // this value.
    val hasPin = state.secure.hasAppLockPin()

    // Writes the choice to the screen state and to state.secure at once, then confirms in status.
    fun saveTimeout(m: Int) {
        timeoutMin = m
        state.secure.appLockTimeoutMin = m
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
            // Turning the switch on without a stored PIN only sets pinError, and the switch stays
            // off because enabled is left false.
            Switch(checked = enabled, onCheckedChange = { newValue ->
                if (!newValue) {
                    state.secure.appLockEnabled = false
                    state.secure.clearAppLockPin()
                    state.appLocked = false
                    enabled = false
                    status = "قفل خاموش شد."
                } else if (hasPin) {
                    // Turning on requires a PIN.
                    state.secure.appLockEnabled = true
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
            // One chip per entry in AppLockTimeouts; 0 gets its own label, and the others show
            // their minutes.
            for (m in AppLockTimeouts) {
                FilterChip(
                    selected = timeoutMin == m,
                    onClick = { saveTimeout(m) },
                    label = { Text(if (m == 0) "همان لحظه" else "$m دقیقه") },
                )
            }
        }

        Text(
            if (state.secure.hasAppLockPin()) "تغییرِ رمزِ قفل" else "گذاشتنِ رمزِ قفل",
            style = MaterialTheme.typography.titleMedium,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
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
        // Enabled only when both fields hold exactly pinLength digits; with pinLength 6 and pin
        // "1234" the button is disabled. The click still checks the length and the match, and it
        // stores the PIN before turning the lock on.
        Button(
            onClick = {
                if (pin.length != pinLength) {
                    pinError = "رمزِ قفل $pinLength رقم باشد."
                } else if (pin != confirm) {
                    pinError = "دو رمز یکی نیست — دوباره بزن."
                } else {
                    pinError = null
                    state.secure.setAppLockPin(pin)
                    state.secure.appLockEnabled = true
                    enabled = true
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

/** The app-lock timeout choices in minutes; 0 locks each time the app is left. */
private val AppLockTimeouts = listOf(0, 5, 60)
