package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

private suspend fun revokeDevice(
    state: AppState,
    id: String?,
    revokingId: MutableState<String?>,
    devices: MutableState<JSONArray?>,
    message: MutableState<String?>,
) {
    // A null id throws here, before any request, leaving revokingId and the device list as they
    // were.
    state.api.revokeDevice(id!!)
    // Clear the pending revoke and reload the device list on the UI thread.
    withContext(Dispatchers.Main) {
        revokingId.value = null
        loadDevices(state, devices, message)
    }
}
