package com.raldavia.malyaar.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.raldavia.malyaar.net.MalyaarApi
import com.raldavia.malyaar.util.DariNumbers
import kotlinx.coroutines.delay

// LoginScreen keeps the login form state, starts the Google sign-in and the code timers, and
// lays out the phone, password, Google and verification-code steps.
@Composable
fun LoginScreen(
    state: AppState,
    onDone: () -> Unit,
    note: String? = null,
) {
    // Prefills the phone saved after the last successful login, or empty if none was saved.
    val phone = remember {
        mutableStateOf(state.secure.getPref("account_phone") ?: "")
    }
    val password = remember { mutableStateOf("") }
    val codeStep = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val code = remember { mutableStateOf("") }
    val codeEmailMasked = remember { mutableStateOf("") }
    val codeMessage = remember { mutableStateOf("") }
    val codeError = remember { mutableStateOf(false) }
    val codeSuccess = remember { mutableStateOf(false) }
    val codeShakeKey = remember { mutableStateOf(0) }
    val codeCountdown = remember { mutableStateOf(600) }
    val resendKey = remember { mutableStateOf(0) }
    val googleBusy = remember { mutableStateOf(false) }
    val googleInfo = remember { mutableStateOf<String?>(null) }
    val googlePolling = remember { mutableStateOf(false) }
    val googleCodeFlow = remember { mutableStateOf(false) }
    val googleVerified = remember { mutableStateOf(false) }
    val googlePendingOut = remember { mutableStateOf<MalyaarApi.VerifyOut?>(null) }
    val pendingVerify = remember { mutableStateOf<MalyaarApi.VerifyOut?>(null) }
    val resendBusy = remember { mutableStateOf(false) }
    // remember keeps one runner across recompositions, so cancel acts on the sign-in that was
    // started.
    val signinRunner = remember { GoogleSigninRunner(state) }

    // Cancels the sign-in runner when the screen leaves composition, so Google work started here
    // does not outlive the screen.
    DisposableEffect(Unit) {
        onDispose { signinRunner.cancel(false) }
    }

    // Google sign-in events write into the same state holders as the form, so a result can fill
    // the phone, open the code step or set googleCodeFlow.
    GoogleSigninResumeEffect(signinRunner, { event ->
        handleGoogleEvent(state, googleBusy, googlePolling, googleInfo, googlePendingOut, googleVerified, phone, password, error, codeStep, codeEmailMasked, codeMessage, code, codeError, codeSuccess, googleCodeFlow, resendKey, event)
    })

    // Auto-submit once all six digits are entered
    LaunchedEffect(code.value) {
        // Submits only on the code step with exactly six characters, while no submit is running
        // and none has succeeded, so one code is never sent twice.
        if (codeStep.value && code.value.length == 6 && !busy.value && !codeSuccess.value) {
            submitCode(state, busy, codeSuccess, code, error, phone, pendingVerify, codeShakeKey, codeError)
        }
    }

    LaunchedEffect(codeShakeKey.value) {
        // The key starts at 0, so this skips the first composition. After a wrong code it waits
        // 650 ms before clearing the boxes and the error mark.
        if (codeShakeKey.value > 0) {
            delay(650)
            code.value = ""
            codeError.value = false
        }
    }

    // Keyed on codeStep and resendKey, so entering the code step or resending restarts the
    // countdown. A key change cancels the running loop.
    LaunchedEffect(codeStep.value, resendKey.value) {
        // After a successful code the timer is not restarted.
        if (!codeStep.value || codeSuccess.value) return@LaunchedEffect
        // 600 seconds is shown as 10:00 and counts down once per second to 0.
        codeCountdown.value = 600
        while (codeCountdown.value > 0) {
            delay(1000)
            codeCountdown.value -= 1
        }
    }

    // Also clears googleCodeFlow, so a later code step from a password login is not routed through
    // the Google branch of onComplete.
    fun backFromCode() {
        codeStep.value = false
        code.value = ""
        error.value = null
        googleCodeFlow.value = false
    }

    EntryScaffold {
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
            googleInfo.value?.let { info ->
                Text(
                    text = info,
                    style = MaterialTheme.typography.bodyMedium,
                    color = EntryPrimary,
                )
                Spacer(Modifier.height(8.dp))
            }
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
            // While a login runs, the button is replaced by a spinner, so the login cannot be sent
            // again.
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
                // Cancelling resets both Google flags and the info text, so the Google button
                // shows again.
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
            // The weight pushes the footer to the bottom of the column.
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
            // Falls back to a fixed hint when the server sent no message.
            val hint = codeMessage.value.ifEmpty { "کد ۶ رقمی به ایمیلت فرستاده شد." }
            Text(
                text = hint,
                style = MaterialTheme.typography.bodyLarge,
                color = EntryInk,
            )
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
                        if (googleCodeFlow.value) {
                            googleCodeFlow.value = false
                            // An account with a password goes back to the login form with the
                            // verified result held and the password cleared. The user must then
                            // enter the password to finish.
                            if (out.hasPassword) {
                                googlePendingOut.value = out
                                googleVerified.value = true
                                // The account's phone replaces the typed one only when it is
                                // non-empty.
                                out.account.optString("phone").takeIf { it.isNotEmpty() }
                                    ?.let { phone.value = it }
                                password.value = ""
                                codeStep.value = false
                                googleInfo.value =
                                    "کد تایید شد — حالا رمزِ متنی\u200cات را بزن تا دکان باز شود."
                            } else {
                                // An account without a password stores the token and saves the
                                // phone before opening ChoosePassword, so that screen is already
                                // signed in.
                                state.secure.token = out.token
                                state.secure.hasServerPassword = false
                                state.secure.putPref("account_phone", phone.value)
                                state.navigate(Screen.ChoosePassword)
                            }
                        } else {
                            // Code login started from the phone and password form.
                            finishLogin(state, onDone, phone, password, out)
                        }
                    }
                },
                autoFocus = true,
            )
            Spacer(Modifier.height(20.dp))
            // After success a disabled button keeps the layout, so no second submit can start.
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
                // Resend is blocked while a resend or a submit runs, and after success.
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
                // Example: 125 seconds gives m = 2 and s = 5, formatted as "02:05" and passed to
                // DariNumbers.toFa. At 0 the expiry text is shown in the error colour instead.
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
            // Shown only while a resend request is running.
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
