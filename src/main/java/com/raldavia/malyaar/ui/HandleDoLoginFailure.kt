package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.net.MalyaarApi

internal fun handleDoLoginFailure(
    result: ApiResult<MalyaarApi.PasswordLoginResult>,
    busy: MutableState<Boolean>,
    error: MutableState<String>
) {
    busy.value = false
    // Callers pass only a Fail result. Two known codes get fixed text; others show the server's
    // messageFa.
    val fail = result as ApiResult.Fail
    error.value = when (fail.code) {
        "no_password" ->
            "این حساب هنوز رمزِ متنی ندارد — با کدِ ایمیلی وارد شو و رمز بگذار."
        "wrong_password" -> "رمز اشتباه است — دوباره بزن."
        else -> fail.messageFa
    }
}
