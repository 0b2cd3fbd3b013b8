package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.net.MalyaarApi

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
    // Expects an Ok result. A resend may still log in directly; otherwise codeStep and codeSuccess
    // stay as they are.
    when (val out = (result as ApiResult.Ok).value) {
        is MalyaarApi.PasswordLoginResult.Direct ->
            finishLogin(appState, onDone, phone, password, out.out)

        is MalyaarApi.PasswordLoginResult.CodeRequired -> {
            codeEmailMasked.value = out.emailMasked
            codeMessage.value = out.messageFa
            code.value = ""
            codeError.value = false
            // Bumped so each resend gets a new key value.
            resendKey.value += 1
        }
    }
}
