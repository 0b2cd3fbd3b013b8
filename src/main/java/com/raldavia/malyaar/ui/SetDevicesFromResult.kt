package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.net.ApiResult
import org.json.JSONArray
import org.json.JSONObject

private fun setDevicesFromResult(r: ApiResult<JSONObject>, devices: MutableState<JSONArray?>) {
    // Only valid for Ok results; a missing or non-array "devices" key stores null.
    devices.value = (r as ApiResult.Ok).value.optJSONArray("devices")
}
