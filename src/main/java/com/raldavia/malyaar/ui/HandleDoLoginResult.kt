package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.net.MalyaarApi

/**
 * Callers pass only an Ok result; a Fail here throws ClassCastException.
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
            // The code step opens with a blank, unflagged field and no success shown.
            code.value = ""
            codeError.value = false
            codeSuccess.value = false
            codeStep.value = true
            // A new key value marks each code request, even if the masked email is unchanged.
            resendKey.value += 1
        }
    }
}
