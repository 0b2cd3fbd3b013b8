package com.raldavia.malyaar.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.net.ApiResult
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Downloads the shop as JSON and saves it; posts results to the UI via main thread. */
internal suspend fun exportDataTask(
    state: AppState,
    serverId: Long?,
    context: Context,
    busy: MutableState<Boolean>,
    savedName: MutableState<String>,
    savedUri: MutableState<Uri?>,
    message: MutableState<String>,
) {
    when (val r = state.api.downloadShop(serverId)) {
        is ApiResult.Ok -> {
            // Locale.US keeps the stamp's digits Latin whatever the device locale, so the file
            // name stays ASCII. The stamp has minute precision.
            val stamp = SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.US).format(Date())
            val name = "malyaar-shop-$serverId-$stamp.json"
            // Indents the JSON two spaces per level. UTF-8 keeps the Dari text intact.
            val bytes = r.value.toString(2).toByteArray(Charsets.UTF_8)
            // Saving runs on the caller's dispatcher. Only the UI state update below moves to
            // Main.
            val uri = saveExportFile(context, name, bytes)
            withContext(Dispatchers.Main) {
                exportSavedUpdate(busy, savedName, savedUri, message, name, uri, bytes)
            }
        }
        is ApiResult.Fail -> withContext(Dispatchers.Main) {
            exportFailUpdate(r, busy, message)
        }
    }
}
