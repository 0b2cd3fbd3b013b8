package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState

import com.raldavia.malyaar.net.ApiResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sends a backup to the user's Drive and reports the outcome on the main thread. */
internal suspend fun driveBackup(
    state: AppState,
    serverId: Long?,
    p: String,
    busy: MutableState<Boolean>,
    message: MutableState<String>
) {
    // serverId may be null and is passed on unchanged; the handlers run on Main because they write
    // Compose state.
    when (val r = state.api.driveBackup(serverId, p)) {
        is ApiResult.Ok -> withContext(Dispatchers.Main) {
            driveBackupOk(r, busy, message)
        }
        is ApiResult.Fail -> withContext(Dispatchers.Main) {
            driveBackupFail(r, busy, message)
        }
    }
}
