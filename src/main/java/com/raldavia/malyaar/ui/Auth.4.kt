package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.net.MalyaarApi
import com.raldavia.malyaar.util.EntryValidation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    // Every completion path clears busy, so this stops a second tap from sending a parallel
    // request while one is in flight.
    if (busy.value) return
    if (!EntryValidation.isValidAfghanMobile(phone.value)) {
        error.value = "شمارهٔ موبایل افغانستان را درست بده (۰۷…)."
        return
    }
    if (password.value.isEmpty()) {
        error.value = "رمزت را بزن."
        return
    }
    // An earlier error is cleared only once the input passes validation.
    error.value = null
    busy.value = true

    if (googleVerified.value && googlePending.value != null) {
        // Taken on the main thread right after the null check above. The result and the password
        // are captured before launch, so later edits to the fields don't change what this attempt
        // uses.
        val out = googlePending.value!!
        val p = password.value
        state.scope.launch(Dispatchers.IO) {
            // The local check runs first and the server is asked only when it fails. Any server
            // Fail counts as a wrong password, not as an error message.
            val ok = state.verifyPasswordLocal(p) || state.api.passwordCheck(p).let { it is ApiResult.Ok }
            withContext(Dispatchers.Main) {
                applyGoogleLogin(ok, out, p, busy, googlePending, googleVerified, state, onDone, phone, error)
            }
        }
        return
    }

    state.scope.launch(Dispatchers.IO) {
        when (val r = state.api.passwordLogin(phone.value, password.value, state.deviceId, state.deviceLabel)) {
            is ApiResult.Ok -> withContext(Dispatchers.Main) {
                applyPasswordLogin(
                    r, busy, state, onDone, phone, password, codeEmailMasked, codeMessage, code,
                    codeError, codeSuccess, codeStep, resendKey
                )
            }
            is ApiResult.Fail -> withContext(Dispatchers.Main) {
                busy.value = false
                error.value = r.message
            }
        }
    }
}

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
    // Once a code is accepted, further submits are ignored so the verified result in pendingVerify
    // is not replaced.
    if (busy.value || codeSuccess.value) return
    // Kotlin's \d here matches only ASCII 0–9, so "123456" passes but the same code typed in
    // Persian digits "۱۲۳۴۵۶" is rejected.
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
    if (busy.value || resendBusy.value || codeSuccess.value) return
    // When set, a new code can only be requested by signing in again.
    if (resendLocked.value) {
        error.value = "برای کدِ تازه، برگرد و با شماره و رمزت وارد شو — کد از همان‌جا تازه می‌شود."
        return
    }
    error.value = null
    // Uses its own flag, so the UI can show resend progress separately from submit.
    resendBusy.value = true
    state.scope.launch(Dispatchers.IO) {
        // Resending repeats the full password login; the server issues the new code as a side
        // effect of that call.
        when (val r = state.api.passwordLogin(phone.value, password.value, state.deviceId, state.deviceLabel)) {
            is ApiResult.Ok -> withContext(Dispatchers.Main) {
                applyResendLogin(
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
    // Cleared before branching so both success and failure unlock the form.
    busy.value = false
    if (ok) {
        state.sessionToken = out.sessionToken
        state.sessionExpiresUtc = out.expiresUtc
        state.sessionTrustLevel = out.trustLevel
        // Falls back to the typed number, trimmed, when the server returns no phone.
        state.userPhone = out.userPhone ?: phone.value.trim()
        state.sessionVerified = true
        state.isNewUser = false
        state.markBlockPasswordEnsured(pwd)
        // The pending Google result is cleared after use so a later login can't reuse it.
        googleVerified.value = false
        googlePending.value = null
        onDone()
    } else {
        val msg = "رمز رسمی را به‌درستی وارد کن."
        state.toast(msg)
        error.value = msg
    }
}

/** Handles a password login result: blocked, needs a code, needs a reset, or a wrong password. */
private fun applyPasswordLogin(
    r: ApiResult.Ok<MalyaarApi.PasswordLoginOut>,
    busy: MutableState<Boolean>,
    state: AppState,
    onDone: () -> Unit,
    phone: MutableState<String>,
    password: MutableState<String>,
    codeEmailMasked: MutableState<String>,
    codeMessage: MutableState<String>,
    code: MutableState<String>,
    codeError: MutableState<Boolean>,
    codeSuccess: MutableState<Boolean>,
    codeStep: MutableState<Boolean>,
    resendKey: MutableState<Int>,
) {
    busy.value = false
    when {
        r.value.blocked -> {
            state.blockMessage = r.value.message
            state.blockMode = r.value.blockMode
            // The typed password is kept in plain form for the Blocked screen, which
            // syncBlockPasswordEnsure then acts on.
            state.blockNewPasswordPlain = password.value
            state.setScreen(Screen.Blocked)
            state.syncBlockPasswordEnsure()
        }
        r.value.needCode -> {
            codeEmailMasked.value = r.value.emailMasked.orEmpty()
            codeMessage.value = r.value.message
            code.value = ""
            codeError.value = false
            codeSuccess.value = false
            codeStep.value = true
            // Incrementing gives observers keyed on this value a change even when the other fields
            // are identical to the previous request.
            resendKey.value++
        }
        r.value.needPasswordReset -> state.toast("سیستم نیاز به یک رمز جدید دارد. لطفاً به ارتباط با ما بروید.")
        else -> state.toast(r.value.message)
    }
}

/** Code accepted: keep the verified result for the next step. */
private fun applyCodeVerified(
    r: ApiResult.Ok<MalyaarApi.VerifyOut>,
    busy: MutableState<Boolean>,
    pendingVerify: MutableState<MalyaarApi.VerifyOut?>,
    codeSuccess: MutableState<Boolean>,
) {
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
    busy.value = false
    error.value = r.message
    // The rejected code is cleared so the next attempt starts from an empty field.
    code.value = ""
    codeError.value = true
    // Incremented rather than set, so two failures in a row still retrigger the shake.
    codeShakeKey.value++
}

/** Resend failed: show the error. */
private fun applyResendFailure(
    r: ApiResult.Fail,
    resendBusy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    resendBusy.value = false
    error.value = r.message
}

/** Result of a resend login: fresh code prompt, block, or reset needed. */
private fun applyResendLogin(
    r: ApiResult.Ok<MalyaarApi.PasswordLoginOut>,
    resendBusy: MutableState<Boolean>,
    state: AppState,
    onDone: () -> Unit,
    phone: MutableState<String>,
    password: MutableState<String>,
    codeEmailMasked: MutableState<String>,
    codeMessage: MutableState<String>,
    code: MutableState<String>,
    codeError: MutableState<Boolean>,
    resendKey: MutableState<Int>,
) {
    resendBusy.value = false
    when {
        r.value.blocked -> {
            state.blockMessage = r.value.message
            state.blockMode = r.value.blockMode
            state.blockNewPasswordPlain = password.value
            state.setScreen(Screen.Blocked)
            state.syncBlockPasswordEnsure()
        }
        // Unlike applyPasswordLogin, this leaves codeStep and codeSuccess alone because the code
        // step is already showing.
        r.value.needCode -> {
            codeEmailMasked.value = r.value.emailMasked.orEmpty()
            codeMessage.value = r.value.message
            code.value = ""
            codeError.value = false
            resendKey.value++
        }
        r.value.needPasswordReset -> state.toast("سیستم نیاز به یک رمز جدید دارد. لطفاً به ارتباط با ما بروید.")
        else -> state.toast(r.value.message)
    }
}
