package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.net.ApiResult
import org.json.JSONObject

/** Updates delete-account UI state after a failed request (runs on the Main thread). */
internal fun deleteAccountFailUpdate(
    r: ApiResult<JSONObject>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
) {
    busy.value = false
    // The cast throws on Ok. password is kept so the user can retry.
    error.value = (r as ApiResult.Fail).messageFa
}
