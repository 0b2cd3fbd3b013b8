package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.net.ApiResult
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun exportBackup(
    shop: Shop?,
    state: AppState,
    pin: String,
    backupBusy: MutableState<Boolean>,
    message: MutableState<String>
) {
    val serverId = shop?.serverId
    // Without a server id, or while offline, no request is made and the offline state is shown
    // instead.
    if (serverId == null || !state.sync.isOnline()) {
        withContext(Dispatchers.Main) { markBackupOffline(backupBusy, message) }
        return
    }
    when (val result = state.api.backupExport(serverId, pin)) {
        is ApiResult.Ok -> {
            // Writes to the app's private files directory and replaces any earlier backup under
            // the same name.
            File(state.context.filesDir, "malyaar-backup.json").writeText((result.value as JSONObject).toString())
            // UI state changes run on the main dispatcher.
            withContext(Dispatchers.Main) {
                showBackupSuccess(backupBusy, message)
            }
        }

        is ApiResult.Fail -> withContext(Dispatchers.Main) {
            showBackupFailure(result, backupBusy, message)
        }
    }
}
