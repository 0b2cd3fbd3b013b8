package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.net.MalyaarApi

internal fun handleSubmitCodeFailure(
    result: ApiResult<MalyaarApi.VerifyOut>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    codeShakeKey: MutableState<Int>,
    codeError: MutableState<Boolean>,
    code: MutableState<String>
) {
    busy.value = false
    // Expects a Fail result; every failure shows messageFa, whatever its code.
    val fail = result as ApiResult.Fail
    error.value = fail.messageFa
    // A wrong code shakes and flags the field; any other failure clears the entered code.
    if (fail.code == "wrong_code") {
        // Each wrong code bumps the key, so repeated wrong entries still change it.
        codeShakeKey.value += 1
        codeError.value = true
    } else {
        code.value = ""
    }
}
