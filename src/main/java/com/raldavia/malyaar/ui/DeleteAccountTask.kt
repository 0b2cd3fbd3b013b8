package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.net.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Deletes the cloud account, then wipes local data and logs out (Main thread). */
internal suspend fun deleteAccountTask(
    state: AppState,
    password: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // The request runs on the caller's dispatcher. Only the state changes switch to Main.
    when (val r = state.api.deleteAccount(password.value)) {
        is ApiResult.Ok -> withContext(Dispatchers.Main) {
            // Local data is wiped only after the server accepts the delete. A failed request
            // leaves it intact.
            deleteAccountLogoutTask(state)
        }
        is ApiResult.Fail -> withContext(Dispatchers.Main) {
            deleteAccountFailUpdate(r, busy, error)
        }
    }
}

/** Updates delete-account UI state after a failed request (runs on the Main thread). */
internal fun deleteAccountFailUpdate(
    r: ApiResult<JSONObject>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    busy.value = false
    // The cast throws on Ok. password is kept so the user can retry.
    error.value = (r as ApiResult.Fail).messageFa
}

/** Wipes local data after a successful cloud account delete (runs on the Main thread). */
internal fun deleteAccountLogoutTask(
    state: AppState,
) {
    // deleteAccountTask calls this only when the delete call returns Ok.
    state.wipeAllLocalAndLogout()
}
