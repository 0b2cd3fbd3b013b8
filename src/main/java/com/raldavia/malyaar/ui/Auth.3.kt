package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.net.MalyaarApi

private fun readPhone(phone: MutableState<String>) = phone.value

private fun readPassword(password: MutableState<String>) = password.value

internal fun setLoadingFlag(loading: MutableState<Boolean>, value: Boolean) { loading.value = value }

private fun readLoadingFlag(loading: MutableState<Boolean>) = loading.value

private fun readStatusText(status: MutableState<String?>) = status.value

private fun readErrorFlag(isError: MutableState<Boolean>) = isError.value

internal fun setErrorFlag(isError: MutableState<Boolean>, value: Boolean) { isError.value = value }

private fun readEmail(email: MutableState<String>) = email.value

private fun readMessage(message: MutableState<String>) = message.value

private fun readCode(code: MutableState<String>) = code.value

private fun readResendFlag(resendWait: MutableState<Boolean>) = resendWait.value

internal fun setResendFlag(resendWait: MutableState<Boolean>, value: Boolean) { resendWait.value = value }

internal fun readAttempts(attempts: MutableState<Int>) = attempts.value

internal fun setAttempts(attempts: MutableState<Int>, value: Int) { attempts.value = value }

private fun readFlagB(rateLimited: MutableState<Boolean>) = rateLimited.value

internal fun setFlagB(rateLimited: MutableState<Boolean>, value: Boolean) { rateLimited.value = value }

private fun readCounter(google5Hex: MutableState<Int>): Int = google5Hex.value

private fun setCounter(google5Hex: MutableState<Int>, value: Int) { google5Hex.value = value }

internal fun readCount(google10Hex: MutableState<Int>) = google10Hex.value

internal fun setCount(google10Hex: MutableState<Int>, value: Int) { google10Hex.value = value }

private fun readFlagC(consent: MutableState<Boolean>) = consent.value

internal fun setFlagC(consent: MutableState<Boolean>, value: Boolean) { consent.value = value }

private fun readVerifyOut(verifyOut: MutableState<MalyaarApi.VerifyOut?>): MalyaarApi.VerifyOut? = verifyOut.value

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
 * Used after phone and password login. The token, the server-password flag and the phone are saved
 * before unlocking, and any Google link token left by NeedsPhone is tried only once the new
 * session is stored.
 */
internal fun finishLogin(
    st: AppState,
    onNavigateHome: () -> Unit,
    phone: MutableState<String>,
    password: MutableState<String>,
    out: MalyaarApi.VerifyOut,
) {
    st.secure.token = out.token
    st.secure.setHasServerPassword(true)
    st.secure.putPref("account_phone", readPhone(phone))
    st.unlockWithPassword(readPassword(password))
    st.tryLinkPendingGoogle()
    onNavigateHome()
}

/**
 * Same steps as finishLogin, but the password comes in as a plain string instead of from the field
 * state.
 */
internal fun finishGoogleLogin(st: AppState, onNavigateHome: () -> Unit, phone: MutableState<String>, out: MalyaarApi.VerifyOut, password: String) {
    st.secure.token = out.token
    st.secure.setHasServerPassword(true)
    st.secure.putPref("account_phone", readPhone(phone))
    st.unlockWithPassword(password)
    st.tryLinkPendingGoogle()
    onNavigateHome()
}

private fun handleGoogleReady(
    st: AppState,
    verifyOut: MutableState<MalyaarApi.VerifyOut?>,
    done: MutableState<Boolean>,
    phone: MutableState<String>,
    password: MutableState<String>,
    codeError: MutableState<String?>,
    googleMessage: MutableState<String?>,
    googleMsgIsError: MutableState<Boolean>,
    out: MalyaarApi.VerifyOut,
) {
    // optString gives an empty string when the account has no phone, and an empty value never
    // overwrites the phone field or the stored pref.
    val accPhone = out.account.optString("phone")
    if (out.hasPassword) {
        // Account already has a password: ask for it before opening the app.
        setVerifyOut(verifyOut, out); setDoneFlag(done, true)
        if (accPhone.isNotEmpty()) setPhoneText(phone, accPhone)
        setPasswordText(password, ""); setErrorText(codeError, null)
        setStatusText(googleMessage, "گوگل تایید شد — حالا رمزِ متنی‌ات را بزن تا دکان باز شود.")
        setErrorFlag(googleMsgIsError, false)
    } else {
        // No password yet, so the token is stored with the server-password flag set to false.
        // Nothing is unlocked before moving to ChoosePassword.
        st.secure.token = out.token
        st.secure.setHasServerPassword(false)
        if (accPhone.isNotEmpty()) st.secure.putPref("account_phone", accPhone)
        st.navigate(Screen.ChoosePassword)
    }
}

private fun handleGoogleEvent(
    st: AppState,
    googleBusy: MutableState<Boolean>,
    googleStarted: MutableState<Boolean>,
    googleMessage: MutableState<String?>,
    verifyOut: MutableState<MalyaarApi.VerifyOut?>,
    done: MutableState<Boolean>,
    phone: MutableState<String>,
    password: MutableState<String>,
    codeError: MutableState<String?>,
    googleMsgIsError: MutableState<Boolean>,
    codeEmail: MutableState<String>,
    codeMessage: MutableState<String>,
    code: MutableState<String>,
    codeResendWait: MutableState<Boolean>,
    codeRateLimited: MutableState<Boolean>,
    codeShown: MutableState<Boolean>,
    googleVerifyNonce: MutableState<Int>,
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
            // Both flags are cleared before the account is handled, so a later tap can start
            // Google sign-in again.
            setBusyFlag(googleBusy, false); setStartedFlag(googleStarted, false)
            handleGoogleReady(st, verifyOut, done, phone, password, codeError, googleMessage, googleMsgIsError, event.out)
        }
        // Show the inline code step and bump the nonce so it restarts.
        is GoogleSigninEvent.CodeRequired -> {
            setBusyFlag(googleBusy, false); setStartedFlag(googleStarted, false)
            setPhoneText(phone, event.phone)
            setEmailMasked(codeEmail, event.emailMasked)
            setMessageFa(codeMessage, event.messageFa)
            // The code, resend wait and rate-limit flag left from an earlier code step are reset
            // so they do not carry into the new one.
            setCodeText(code, ""); setResendFlag(codeResendWait, false); setFlagB(codeRateLimited, false)
            setShownFlag(codeShown, true)
            setErrorFlag(googleMsgIsError, true)
            setCount(googleVerifyNonce, readCount(googleVerifyNonce) + 1)
        }
        is GoogleSigninEvent.NeedsPhone -> {
            setBusyFlag(googleBusy, false); setStartedFlag(googleStarted, false)
            // Kept on AppState rather than in this screen's state, so finishLogin can link the
            // Google account after the user signs in by phone.
            st.pendingGoogleLinkToken = event.linkToken
            setStatusText(googleMessage, event.messageFa + " با شماره و رمزت وارد شو یا ثبت‌نام کن — بعد گوگل وصل می‌شود.")
        }
        is GoogleSigninEvent.Failed -> { setBusyFlag(googleBusy, false); setStartedFlag(googleStarted, false); setErrorText(codeError, event.messageFa) }
    }
}

/** Starts Google sign-in unless one is already busy or started; events go to [handleGoogleEvent]. */
private fun startGoogle(
    runner: GoogleSigninRunner,
    googleBusy: MutableState<Boolean>,
    googleStarted: MutableState<Boolean>,
    codeError: MutableState<String?>,
    googleMessage: MutableState<String?>,
    st: AppState,
    verifyOut: MutableState<MalyaarApi.VerifyOut?>,
    done: MutableState<Boolean>,
    phone: MutableState<String>,
    password: MutableState<String>,
    googleMsgIsError: MutableState<Boolean>,
    codeEmail: MutableState<String>,
    codeMessage: MutableState<String>,
    code: MutableState<String>,
    codeResendWait: MutableState<Boolean>,
    codeRateLimited: MutableState<Boolean>,
    codeShown: MutableState<Boolean>,
    googleVerifyNonce: MutableState<Int>,
) {
    // Waiting clears busy but keeps started, so this also ignores taps while the user is still
    // signing in outside the app. Every other event clears both flags, which lets a new attempt
    // start.
    if (readBusyFlag(googleBusy) || readStartedFlag(googleStarted)) return
    // Old error and status text are cleared first, so whatever shows afterwards comes from this
    // attempt.
    setBusyFlag(googleBusy, true); setErrorText(codeError, null); setStatusText(googleMessage, null)
    runner.start { event ->
        handleGoogleEvent(st, googleBusy, googleStarted, googleMessage, verifyOut, done, phone, password, codeError, googleMsgIsError, codeEmail, codeMessage, code, codeResendWait, codeRateLimited, codeShown, googleVerifyNonce, event)
    }
}
