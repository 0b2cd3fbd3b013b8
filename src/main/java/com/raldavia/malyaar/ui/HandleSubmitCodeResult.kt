package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.net.MalyaarApi

internal fun handleSubmitCodeResult(
    result: ApiResult<MalyaarApi.VerifyOut>,
    busy: MutableState<Boolean>,
    pendingVerify: MutableState<MalyaarApi.VerifyOut?>,
    codeSuccess: MutableState<Boolean>
) {
    busy.value = false
    // Expects Ok; the verified output is kept pending rather than finishing login here.
    pendingVerify.value = (result as ApiResult.Ok).value
    codeSuccess.value = true
}
