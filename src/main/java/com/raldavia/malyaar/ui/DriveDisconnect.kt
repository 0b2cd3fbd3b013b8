package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.net.MalyaarApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Disconnect Google Drive, report the outcome and, on success, reload the Drive status.
 */
internal suspend fun disconnectDrive(
    state: AppState,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    loading: MutableState<Boolean>,
    status: MutableState<MalyaarApi.DriveStatus?>,
) {
    // The request runs on the caller's dispatcher. Only the state updates switch to Main.
    when (val r = state.api.driveDisconnect()) {
        is ApiResult.Ok -> withContext(Dispatchers.Main) {
            busy.value = false
            message.value = "گوگل قطع شد — پشتیبان‌های Drive ات سر جایشان‌اند."
            // The status is reloaded only after success. A failure leaves the shown status
            // untouched.
            loadDriveStatus(state, loading, message, status)
        }
        is ApiResult.Fail -> withContext(Dispatchers.Main) {
            busy.value = false
            message.value = r.messageFa
        }
    }
}
