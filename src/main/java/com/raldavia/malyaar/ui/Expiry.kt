/*
 * Renders the subscription-expiry notices and two account-data screens in Compose, along with the
 * background work behind the data export. The notices read AppState through isExpired, readOnly
 * and expiryWarningToShow, and send the user on with state.navigate(Screen.Subscription). The
 * delete and export screens keep their form state in remembered MutableState objects. A click
 * validates that state, sets busy, then launches work on state.scope with Dispatchers.IO, handing
 * those same objects to the task. The export task syncs, downloads the shop JSON and writes it
 * through saveExportFile, then switches to Dispatchers.Main so that exportSavedUpdate or
 * exportFailUpdate can write the outcome back, clearing busy on both paths.
 */
package com.raldavia.malyaar.ui

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.util.DariNumbers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Banner with a link to the subscription screen. Shown when expired. */
@Composable
fun ExpiryBanner(state: AppState) {
    // Returning before anything is emitted means the banner takes no space at all unless
    // isExpired() is true.
    if (!state.isExpired()) return
    Card(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        shape = MalyaarCardShape,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Column(Modifier.padding(16.dp)) {
            Text("اشتراکت تمام شده",
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.titleLarge)
            Text("فقط دیدن آزاد است؛ بکاپ و خروجی هم آزاد است.",
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(8.dp))
            Button(onClick = { state.navigate(Screen.Subscription) },
                modifier = Modifier.heightIn(min = 48.dp)) {
                Text("تمدید")
            }
        }
    }
}

/** Small read-only note shown when locked. */
@Composable
fun ReadOnlyNote(state: AppState) {
    // Keyed on readOnly rather than isExpired(), so this note and ExpiryBanner are shown by
    // separate conditions.
    if (!state.readOnly) return
    Text(
        "اشتراک تمام شده — فقط دیدن آزاد است.",
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Warning card shown while [AppState.expiryWarningToShow] returns a day count.
 * The "بعداً" button clears the remembered value.
 */
@Composable
fun ExpiryWarningCard(state: AppState) {
    // A null value here means the warning must be fetched from AppState again.
    val days = remember { mutableStateOf<Int?>(null) }
    // The query runs only while the remembered value is null. After the "بعداً" button sets it
    // back to null, the next recomposition queries again, so whether the card stays hidden depends
    // on what expiryWarningToShow() returns then.
    if (days.value == null) days.value = state.expiryWarningToShow()
    // A null result ends the composable early, so no card is drawn.
    val daysLeft = days.value ?: return
    Card(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        shape = MalyaarCardShape,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Column(Modifier.padding(16.dp)) {
            // Only a count of exactly 1 gets the next-day headline; every other count shows the
            // fixed three-day text.
            Text(
                if (daysLeft == 1) "فردا اشتراکت تمام می‌شود"
                else "۳ روز مانده تا پایان اشتراکت",
                style = MaterialTheme.typography.titleMedium)
            Text("بعد از پایان فقط دیدن آزاد می‌ماند.",
                style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(8.dp))
            Row {
                Button(onClick = { state.navigate(Screen.Subscription) },
                    modifier = Modifier.heightIn(min = 48.dp)) {
                    Text("تمدید")
                }
                Spacer(Modifier.width(8.dp))
                TextButton(onClick = { days.value = null },
                    modifier = Modifier.heightIn(min = 48.dp)) {
                    Text("بعداً")
                }
            }
        }
    }
}

/**
 * Delete account flow: the user confirms the irreversible deletion and
 * types the account password before the request is sent.
 */
@Composable
fun DeleteAccountScreen(state: AppState) {
    // These objects live across recompositions, and password, busy and err are passed as the
    // MutableState objects themselves to deleteAccountTask, so the launched job holds the same
    // instances the UI reads.
    val password = remember { mutableStateOf("") }
    val confirmChecked = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        TopBar("حذف حساب", onBack = { state.back() })

        Card(
            Modifier.fillMaxWidth().padding(vertical = 6.dp),
            shape = MalyaarCardShape,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
        ) {
            Column(Modifier.padding(16.dp)) {
                Text("حذف حساب", style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.onErrorContainer)
                Text("همهٔ داده‌های دکان در سرور برای همیشه پاک می‌شوند و دیگر نمی‌توانید وارد حساب شوید.",
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(8.dp))
                Text("اگر می‌خواهید فقط از دستگاه خارج شوید، گزینهٔ «خروج» در بخش تنظیم/همگام‌سازی کافی است.",
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    style = MaterialTheme.typography.bodyMedium)
            }
        }

        Spacer(Modifier.height(16.dp))

        Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(vertical = 8.dp)) {
            // The checkbox value gates the button twice: through its enabled flag and through the
            // first check in its click handler.
            Checkbox(checked = confirmChecked.value, onCheckedChange = { confirmChecked.value = it })
            Text("می‌فهمم — حساب، دکان‌ها و همهٔ داده‌ام برای همیشه پاک شود.",
                Modifier.padding(start = 8.dp),
                style = MaterialTheme.typography.bodyLarge)
        }
        Spacer(Modifier.height(8.dp))

        OutlinedTextField(password.value, { p -> password.value = p },
            label = { Text("رمز حسابت") }, singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.headlineMedium,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        Spacer(Modifier.height(8.dp))
        ErrorNote(err.value)
        Spacer(Modifier.height(12.dp))

        // While busy, the spinner replaces the button, so the UI cannot start a second request
        // until busy goes back to false.
        if (busy.value) CircularProgressIndicator()
        else Button(onClick = {
            if (busy.value) return@Button
            if (!confirmChecked.value) { err.value = "اول تایید کن که می‌فهمی همه‌چیز پاک می‌شود."; return@Button }
            if (password.value.isEmpty()) { err.value = "رمزِ حسابت را بزن."; return@Button }
            err.value = null; busy.value = true
            state.scope.launch(Dispatchers.IO) { deleteAccountTask(state, password, busy, err) }
        }, Modifier.fillMaxWidth().height(56.dp),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error,
                contentColor = MaterialTheme.colorScheme.onError),
            enabled = confirmChecked.value) {
            Text("حذف همیشگی حساب")
        }
    }
}

/**
 * Export the current shop's data as a JSON file saved to Downloads,
 * with an option to share the saved file.
 */
@Composable
fun DataExportScreen(state: AppState) {
    // The context is captured here because LocalContext can only be read during composition, yet
    // it is used later inside click lambdas and the IO job.
    val ctx = LocalContext.current
    // The shop is read at composition time, and the export click uses its serverId as it was on
    // the last recomposition.
    val shop = state.shop
    val busy = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<String?>(null) }
    val saved = remember { mutableStateOf<String?>(null) }
    // This is set only when a save succeeds, and a non-null value is what reveals the share button
    // below.
    val exportUri = remember { mutableStateOf<android.net.Uri?>(null) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        TopBar("خروجی گرفتن از دکان", onBack = { state.back() })
        Text("همهٔ دادهٔ دکان در یک فایل JSON ذخیره می‌شود.",
            style = MaterialTheme.typography.bodyLarge)
        Text("فایل در Downloads ذخیره می‌شود.",
            style = MaterialTheme.typography.bodyMedium)

        Spacer(Modifier.height(16.dp))
        result.value?.let { Text(it, color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyMedium) }
        saved.value?.let {
            Spacer(Modifier.height(8.dp))
            Text("فایل ذخیره شد: $it", style = MaterialTheme.typography.titleMedium)
        }

        Spacer(Modifier.height(16.dp))
        if (busy.value) CircularProgressIndicator()
        else BigButton("خروجی بگیر و ذخیره کن", {
            if (busy.value) return@BigButton
            // Export needs the server id; a shop without one stops here with a message, and busy
            // is never set.
            val sid = shop?.serverId
            if (sid == null) { result.value = "دکان هنوز روی سرور ساخته نشده — وقتی اینترنت آمد، اول همگام می‌شود."; return@BigButton }
            // The progress message stays visible until exportSavedUpdate or exportFailUpdate
            // overwrites it on the Main thread.
            busy.value = true; result.value = "در حال گرفتن خروجی…"
            state.scope.launch(Dispatchers.IO) {
                exportDataTask(state, sid, ctx, busy, saved, exportUri, result)
            }
        })

        val shareUri = exportUri.value
        if (shareUri != null) {
            Spacer(Modifier.height(12.dp))
            BigButton("اشتراک‌گذاری فایل", {
                // ACTION_SEND with EXTRA_STREAM and FLAG_GRANT_READ_URI_PERMISSION lets the chosen
                // app read the MediaStore or FileProvider URI without holding a storage permission
                // of its own.
                val send = android.content.Intent(android.content.Intent.ACTION_SEND)
                send.type = "application/json"
                send.putExtra(android.content.Intent.EXTRA_STREAM, shareUri)
                send.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // If the chooser cannot be started, the exception is caught and only the message
                // changes; the saved file and share button remain.
                try {
                    ctx.startActivity(android.content.Intent.createChooser(send, "خروجی دکان را بفرست"))
                } catch (e: Exception) {
                    result.value = "اشتراک‌گذاری باز نشد — فایل در Downloads است."
                }
            })
        }
    }
}

/** Write the bytes to a Downloads-equivalent location we can address by URI. */
internal fun saveExportFile(ctx: android.content.Context, name: String, bytes: ByteArray): android.net.Uri? {
    // Any exception in either branch turns into a null result, which exportSavedUpdate reports as
    // a failed save.
    return try {
        // MediaStore.Downloads exists from API 29. From there the row is inserted into the shared
        // Downloads collection under RELATIVE_PATH, and its content URI is returned.
        if (Build.VERSION.SDK_INT >= 29) {
            val values = android.content.ContentValues().apply {
                put(android.provider.MediaStore.Downloads.DISPLAY_NAME, name)
                put(android.provider.MediaStore.Downloads.MIME_TYPE, "application/json")
                put(android.provider.MediaStore.Downloads.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS)
            }
            val resolver = ctx.contentResolver
            val uri = resolver.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: return null
            // use closes the stream after writing; if openOutputStream gives null, the write is
            // skipped but uri is still returned.
            resolver.openOutputStream(uri)?.use { it.write(bytes) }
            uri
        } else {
            // Below API 29 the file goes into the app-specific external Downloads directory, not
            // the shared one; mkdirs creates that directory when it is absent.
            val dir = java.io.File(ctx.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "")
            dir.mkdirs()
            val file = java.io.File(dir, name)
            file.writeBytes(bytes)
            // The authority is packageName plus ".fileprovider". It has to match a FileProvider
            // declared for the app, otherwise getUriForFile throws and the catch returns null.
            androidx.core.content.FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        }
    } catch (e: Exception) { null }
}

/** Downloads the shop as JSON and saves it; posts results to the UI via main thread. */
internal suspend fun exportDataTask(
    state: AppState,
    serverId: Long?,
    context: Context,
    busy: MutableState<Boolean>,
    savedName: MutableState<String?>,
    savedUri: MutableState<Uri?>,
    message: MutableState<String?>,
) {
    // Flush the outbox first, so the export holds what was just recorded.
    state.sync.syncAll()
    // The result is matched on Ok and Fail; only Ok carries the shop JSON in r.value.
    when (val r = state.api.downloadShop(serverId)) {
        is ApiResult.Ok -> {
            // Locale.US keeps ASCII digits whatever the device locale. The pattern stops at
            // minutes, so two exports of one shop in the same minute get the same name.
            val stamp = SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.US).format(Date())
            // For example, server id 42 gives "malyaar-shop-42-" followed by the stamp and
            // ".json".
            val name = "malyaar-shop-$serverId-$stamp.json"
            // toString(2) pretty-prints with two-space indentation, and UTF-8 encoding keeps the
            // Dari text intact.
            val bytes = r.value.toString(2).toByteArray(Charsets.UTF_8)
            // The file write stays on the IO dispatcher; only the state updates move to Main.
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

/** Updates export UI state after the file is saved (runs on the Main thread). */
internal fun exportSavedUpdate(
    busy: MutableState<Boolean>,
    savedName: MutableState<String?>,
    savedUri: MutableState<Uri?>,
    message: MutableState<String?>,
    fileName: String,
    uri: Uri?,
    bytes: ByteArray,
) {
    // busy is cleared first so the export button comes back whether or not the save worked.
    busy.value = false
    if (uri != null) {
        savedName.value = fileName
        savedUri.value = uri
        // The size uses integer division by 1024, so 1500 bytes reports 1 and anything under 1024
        // reports 0; the digit string then passes through DariNumbers.toFa.
        message.value = "خروجی گرفته شد — " + DariNumbers.toFa((bytes.size / 1024).toString()) + " کیلوبایت."
    } else {
        // On a null uri, savedName and savedUri keep their previous values, so an earlier export's
        // file line and share button stay visible.
        message.value = "فایل ذخیره نشد — دوباره بگو."
    }
}

/** Updates export UI state after a failed download (runs on the Main thread). */
internal fun exportFailUpdate(
    r: ApiResult<JSONObject>,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    // The cast holds because the only caller passes a Fail; an Ok here would throw
    // ClassCastException.
    val fail = r as ApiResult.Fail
    busy.value = false
    // HTTP 402 gets a fixed text saying export is still allowed even though the subscription has
    // ended; any other code shows the Fail's own messageFa.
    message.value =
        if (fail.httpCode == 402)
            "اشتراکت تمام شده — ولی خروجی آزاد است؛ انترنت را چک کن و دوباره بگو."
        else fail.messageFa
}
