package com.raldavia.malyaar.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.net.MalyaarApi
import com.raldavia.malyaar.util.DariNumbers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Backup in the user's own Google Drive, through the server: connect Google, back up with the
 * backup password, restore (replacing the shop's data once confirmed), disconnect, and the status.
 */
@Composable
fun DriveBackupScreen(state: AppState) {
    val context = LocalContext.current
    val shop = state.shop
    val status = remember { mutableStateOf<MalyaarApi.DriveStatus?>(null) }
    val loading = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    val downloading = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val pin = remember { mutableStateOf("") }
    val confirmReplace = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) { loadDriveStatus(state, loading, message, status) }

    fun start(task: suspend () -> Unit) {
        if (busy.value) return
        busy.value = true
        state.scope.launch(Dispatchers.IO) { task() }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        TopBar("پشتیبان در گوگل", { state.back() })
        val s = status.value
        Text(
            when {
                s == null -> if (loading.value) "در حال دیدن وضعیت…" else ""
                !s.connected -> "گوگل وصل نیست."
                s.lastBackupAt.isEmpty() -> "وصل به ${s.googleEmail} — هنوز پشتیبانی نیست."
                else -> "وصل به ${s.googleEmail} — آخرین پشتیبان: ${s.lastBackupAt}"
            },
            style = MaterialTheme.typography.bodyLarge
        )
        if (message.value.isNotEmpty()) {
            Text(message.value, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
        }
        if (downloading.value) Text("در حال دانلود داده‌ها…", style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(12.dp))
        if (s?.connected != true) {
            BigButton("وصل کردن گوگل", { start { driveOauthStart(state, context, busy, message) } }, busy = busy.value)
        } else {
            BigTextField(pin.value, { pin.value = it }, "رمز پشتیبان (رمز حسابت)")
            Spacer(Modifier.height(8.dp))
            BigButton("پشتیبان بگیر", { start { driveBackup(state, shop?.serverId, pin.value, busy, message) } }, busy = busy.value)
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = confirmReplace.value, onCheckedChange = { confirmReplace.value = it })
                Text("می‌فهمم — دادهٔ دکان با پشتیبان عوض می‌شود.", style = MaterialTheme.typography.bodyMedium)
            }
            BigOutlineButton("برگرداندن از Drive", {
                start { restoreDriveBackup(state, shop?.serverId, pin.value, confirmReplace, shop?.id, busy, downloading, message) }
            }, enabled = !downloading.value)
            Spacer(Modifier.height(8.dp))
            BigOutlineButton("قطع کردن گوگل", { start { disconnectDrive(state, busy, message, loading, status) } })
        }
        Spacer(Modifier.height(8.dp))
        BigOutlineButton("دانلود داده\u200cهای دکان", {
            // The shop whose download failed after a restore (its message names the restore), else this shop.
            val pending = state.db.getSetting("download_pending_shop")?.toLongOrNull()
            val sid = pending ?: shop?.serverId
            if (shop != null && sid != null) runDownload(state, downloading, message, sid, shop.id, if (pending != null) null else "")
        }, enabled = !downloading.value)
        Spacer(Modifier.height(8.dp))
        BigOutlineButton("تازه کن", { loadDriveStatus(state, loading, message, status) }, busy = loading.value)
    }
}

/** Loads the Drive status: driveStatusLoad on success, showLoadFailure otherwise. */
internal fun loadDriveStatus(
    state: AppState,
    loading: MutableState<Boolean>,
    message: MutableState<String>,
    status: MutableState<MalyaarApi.DriveStatus?>,
) {
    loading.value = true
    state.scope.launch(Dispatchers.IO) {
        val r = state.api.driveStatus()
        withContext(Dispatchers.Main) {
            if (r is ApiResult.Ok) driveStatusLoad(r, status, loading) else showLoadFailure(r, loading, message)
        }
    }
}

/**
 * Pulls the restored shop down into the local shop: showDownloadOk on success, else
 * showDownloadFailed keeps the shop for a later retry.
 */
private fun runDownload(
    state: AppState,
    downloading: MutableState<Boolean>,
    message: MutableState<String>,
    serverId: Long,
    localShopId: Long,
    restoreNote: String?,
) {
    downloading.value = true
    state.scope.launch(Dispatchers.IO) {
        val r = state.sync.downloadShopData(localShopId, serverId)
        withContext(Dispatchers.Main) {
            if (r is ApiResult.Ok) showDownloadOk(state, r, restoreNote, downloading, message)
            else showDownloadFailed(state, serverId, restoreNote, downloading, message)
        }
    }
}

/** The merged row counts per section, e.g. "shelves ۳، sales ۲"; empty sections are left out. */
private fun countsFa(counts: Map<String, Int>): String =
    counts.filterValues { it > 0 }.entries.joinToString("، ") { "${it.key} ${DariNumbers.toFa(it.value.toString())}" }

/** Stores the loaded Drive status and clears the loading flag. */
internal fun driveStatusLoad(
    result: ApiResult<MalyaarApi.DriveStatus>,
    status: MutableState<MalyaarApi.DriveStatus?>,
    loading: MutableState<Boolean>
) {
    // Only call with Ok; a Fail makes this cast throw before loading is cleared.
    status.value = (result as ApiResult.Ok).value
    loading.value = false
}

private fun showLoadFailure(
    result: ApiResult<MalyaarApi.DriveStatus>,
    loading: MutableState<Boolean>,
    message: MutableState<String>
) {
    loading.value = false
    // Precondition: result must be ApiResult.Fail; any other result makes this cast throw
    // ClassCastException.
    message.value = (result as ApiResult.Fail).messageFa
}

/** Asks the server for the Google sign-in link and reports the outcome on the main thread. */
internal suspend fun driveOauthStart(
    state: AppState,
    context: Context,
    busy: MutableState<Boolean>,
    message: MutableState<String>
) {
    // The request runs on the caller's dispatcher; only the handlers switch to Main, since they
    // write Compose state and may start an activity.
    when (val r = state.api.driveOauthStart()) {
        is ApiResult.Ok -> withContext(Dispatchers.Main) {
            driveOauthOk(r, context, busy, message)
        }
        is ApiResult.Fail -> withContext(Dispatchers.Main) {
            driveOauthFail(r, busy, message)
        }
    }
}

internal fun driveOauthOk(
    result: ApiResult<String>,
    context: Context,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
) {
    busy.value = false
    // Only call with Ok; a Fail makes this cast throw.
    val url = (result as ApiResult.Ok).value
    if (url.isEmpty()) {
        message.value = "گوگل جواب درست نداد — دوباره بگو."
    } else {
        message.value = "گوگل باز شد — اجازه بده، بعد برگرد و «تازه کن» را بزن."
        // The hint above is replaced if no activity can open the link.
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)),
            )
        } catch (_: Exception) {
            message.value = "مرورگر باز نشد — دوباره بگو."
        }
    }
}

internal fun driveOauthFail(
    result: ApiResult<String>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
) {
    busy.value = false
    // Only call with Fail; drive_not_configured gets fixed text, while other codes show the
    // server's message.
    message.value = if ((result as ApiResult.Fail).code == "drive_not_configured") {
        "وصل کردن گوگل به‌زودی فعال می‌شود — آغا دارد کلید گوگل را می‌گیرد."
    } else {
        result.messageFa
    }
}

/** Sends a backup to the user's Drive and reports the outcome on the main thread. */
internal suspend fun driveBackup(
    state: AppState,
    serverId: Long?,
    pin: String,
    busy: MutableState<Boolean>,
    message: MutableState<String>
) {
    // serverId may be null and is passed on unchanged; the handlers run on Main because they write
    // Compose state. The outbox is flushed first, so the backup holds what was just recorded.
    state.sync.syncAll()
    when (val r = state.api.driveBackup(serverId, pin)) {
        is ApiResult.Ok -> withContext(Dispatchers.Main) {
            driveBackupOk(r, busy, message)
        }
        is ApiResult.Fail -> withContext(Dispatchers.Main) {
            driveBackupFail(r, busy, message)
        }
    }
}

internal fun driveBackupOk(
    result: ApiResult<JSONObject>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
) {
    busy.value = false
    // optString gives an empty string for a missing key, so the fixed text covers that case.
    message.value = (result as ApiResult.Ok).value.optString("message_fa")
        .ifEmpty { "پشتیبان در Drive خودت ذخیره شد." }
}

internal fun driveBackupFail(
    result: ApiResult<JSONObject>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
) {
    busy.value = false
    // Only call with Fail; drive_not_connected gets fixed text, while other codes show the
    // server's message.
    message.value = if ((result as ApiResult.Fail).code == "drive_not_connected") {
        "گوگل وصل نیست — اول حساب گوگلت را وصل کن."
    } else {
        result.messageFa
    }
}

/**
 * Restore from Drive, then (when the server reports success and a local shop exists)
 * pull the restored snapshot down. When there is no local shop, the local shop and the
 * online state are reloaded instead.
 */
internal suspend fun restoreDriveBackup(
    state: AppState,
    serverId: Long?,
    pin: String?,
    confirmReplace: MutableState<Boolean>,
    localShopId: Long?,
    busy: MutableState<Boolean>,
    downloading: MutableState<Boolean>,
    message: MutableState<String>,
) {
    // confirmReplace is read once here, so changing it after the request starts does not affect
    // this restore.
    when (val r = state.api.driveRestore(serverId, pin, confirmReplace.value)) {
        is ApiResult.Ok -> withContext(Dispatchers.Main) {
            // busy is cleared before any download starts. Download progress is tracked through
            // downloading instead.
            busy.value = false
            // A missing or empty message_fa falls back to the fixed text, so the message is never
            // blank.
            val restoredFa = r.value.optString("message_fa").ifEmpty { null }
                ?: "پشتیبان برگردانده شد."
            if (localShopId != null && serverId != null) {
                runDownload(state, downloading, message, serverId, localShopId, restoredFa)
            } else {
                // No local shop (or no server id) — nothing to download into. The server-side
                // restore is the result.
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

private fun showDownloadFailed(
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
