package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.net.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Restore from Drive, then (when the server reports success and a local shop exists)
 * pull the restored snapshot down. When there is no local shop, the local shop and the
 * online state are reloaded instead.
 */
internal suspend fun restoreDriveBackup(
    state: AppState,
    serverId: Long?,
    pinOrBiometric: String?,
    confirmReplace: MutableState<Boolean>,
    localShopId: Long?,
    busy: MutableState<Boolean>,
    downloading: MutableState<Boolean>,
    message: MutableState<String>,
) {
    // confirmReplace is read once here, so changing it after the request starts does not affect
    // this restore.
    when (val r = state.api.driveRestore(serverId, pinOrBiometric, confirmReplace.value)) {
        is ApiResult.Ok -> withContext(Dispatchers.Main) {
            // busy is cleared before any download starts. Download progress is tracked through
            // downloading instead.
            busy.value = false
            // A missing or empty message_fa falls back to the fixed text, so the message is never
            // blank.
            val restoredFa = r.value.optString("message_fa").ifEmpty { null }
                ?: "پشتیبان برگردانده شد."
            if (localShopId != null) {
                runDownload(state, downloading, message, serverId, localShopId, restoredFa)
            } else {
                // No local shop — nothing to download into. The server-side restore is the result.
                message.value = restoredFa
                // These reloads run only when there is no local shop. The download path does
                // neither of them here.
                state.loadLocalShop()
                state.refreshOnline()
            }
        }
        is ApiResult.Fail -> withContext(Dispatchers.Main) {
            busy.value = false
            // Known failure codes get a tailored line; everything else keeps the server's
            // own Persian message.
            message.value = when (r.code) {
                "drive_no_backup" -> "در Drive پشتیبانی نیست — اول پشتیبان بگیر."
                // Subscription lapsed: renewing comes before restoring.
                "unpaid" -> "اشتراکت تمام شده — برای برگرداندن بکاپ اول تمدید کن."
                "http_404" -> "برگرداندن از Drive هنوز روی سرور آماده نیست — کمی بعد دوباره بگو."
                "drive_not_connected" -> "گوگل وصل نیست — اول حساب گوگلت را وصل کن."
                else -> r.messageFa
            }
        }
    }
}
