package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.net.ApiResult
import org.json.JSONObject

private fun showBackupFailure(
    r: ApiResult<JSONObject>,
    backupBusy: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    // Cleared before the cast, so the flag resets even if the cast throws.
    backupBusy.value = false
    message.value = (r as ApiResult.Fail).messageFa
}
