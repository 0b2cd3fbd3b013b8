package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.net.ApiResult

private fun showDownloadOk(
    state: AppState,
    result: ApiResult<Map<String, Int>>,
    restoreNote: String?,
    downloading: MutableState<Boolean>,
    message: MutableState<String>
) {
    downloading.value = false
    // Overwrites any shop id stored after a failed download, so no retry stays pending.
    state.db.setSetting("download_pending_shop", "")
    // The cast assumes an Ok result; anything else throws ClassCastException.
    val summary = countsFa((result as ApiResult.Ok<Map<String, Int>>).value)
    message.value = (restoreNote ?: "پشتیبان برگردانده شد.") + " " + "داده\u200cهای دکان دانلود شد" + if (summary.isNotEmpty()) ": $summary." else "."
    state.loadLocalShop()
    state.refreshOnline()
}
