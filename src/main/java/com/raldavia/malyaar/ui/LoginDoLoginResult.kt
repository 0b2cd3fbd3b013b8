package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState

import com.raldavia.malyaar.net.MalyaarApi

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
    // Busy is cleared on both outcomes.
    busy.value = false
    // The pending Google result and verified flag are reset only on success; a failed attempt
    // keeps them.
    if (ok) {
        googlePendingOut.value = null
        googleVerified.value = false
        loginFinishGoogleLogin(onNavigateAfterLogin, phone, out, pw)
    } else error.value =
        "رمز اشتباه است — دوباره بزن."
}
