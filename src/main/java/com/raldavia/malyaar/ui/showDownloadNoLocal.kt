package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState

private fun showDownloadNoLocal(
    state: AppState,
    serverId: Long,
    restoreNote: String?,
    downloading: MutableState<Boolean>,
    message: MutableState<String>
) {
    downloading.value = false
    // Remember the shop so the download can be retried later
    state.db.setSetting("download_pending_shop", serverId.toString())
    // A null restoreNote falls back to the default restore text, as in showDownloadOk.
    message.value = (restoreNote ?: "پشتیبان برگردانده شد.") + " " + "ولی دانلود داده\u200cها به گوشی نشد \u2014 وقتی اینترنت آمد\u060c \u00abدانلود داده\u200cهای دکان\u00bb را بزن."
}
