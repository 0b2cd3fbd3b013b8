package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.net.ApiResult
import org.json.JSONObject

private fun showDevicesFailure(r: ApiResult<JSONObject>, message: MutableState<String?>) {
    // Callers must pass a Fail result; any other kind throws ClassCastException.
    message.value = (r as ApiResult.Fail).messageFa
}
