package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.net.MalyaarApi

private fun showLoadFailure(
    result: ApiResult<MalyaarApi.DriveStatus>,
    loading: MutableState<Boolean>,
    message: MutableState<String>
) {
    loading.value = false
    // Precondition: result must be ApiResult.Fail; any other result makes this cast throw
    // ClassCastException.
    val text = (result as ApiResult.Fail).messageFa
    message.value = text
}
