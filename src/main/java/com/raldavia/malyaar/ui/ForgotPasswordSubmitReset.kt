package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState

import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.net.MalyaarApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppState.forgotPasswordSubmitReset(
    phone: MutableState<String>,
    pw1: MutableState<String>,
    successMsg: String,
    onBack: () -> Unit,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    done: MutableState<String?>
) {
    // The password is already reset at this point; log in with the new one.
    val res = api.passwordLogin(phone.value, pw1.value, deviceId, deviceLabel)
    // The reset has already succeeded, so both branches clear busy and only report how the
    // follow-up login went.
    when (res) {
        is ApiResult.Ok -> withContext(Dispatchers.Main) {
            busy.value = false
            when (val out = res.value) {
                is MalyaarApi.PasswordLoginResult.Direct -> {
                    // A direct login stores the token and marks the account as having a server
                    // password.
                    secure.token = out.out.token
                    secure.hasServerPassword = true
                    secure.putPref("account_phone", phone.value)
                    done.value = successMsg
                    onBack()
                }
                is MalyaarApi.PasswordLoginResult.CodeRequired -> {
                    // No token is stored here; the user must log in again and supply the email
                    // code.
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
