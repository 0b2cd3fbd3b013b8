package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.net.ApiResult
import org.json.JSONObject

/** Updates export UI state after a failed download (runs on the Main thread). */
internal fun exportFailUpdate(
    r: ApiResult<JSONObject>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
) {
    // The cast throws if this is given an Ok.
    val fail = r as ApiResult.Fail
    busy.value = false
    // 402 gets its own text because export stays open after the subscription ends. Other failures
    // show messageFa.
    message.value =
        if (fail.httpCode == 402)
            "اشتراکت تمام شده — ولی خروجی آزاد است؛ انترنت را چک کن و دوباره بگو."
        else fail.messageFa
}
