/*
 * Builds the Settings screen in Compose, plus the shelf editor, device list and Google sign-in
 * pieces it embeds. The composables read from AppState and keep their own MutableState holders.
 * Taps launch work on state.scope with Dispatchers.IO: shelf changes go through state.sync, while
 * backups and devices go through state.api. The helpers then switch to Dispatchers.Main and write
 * the holders they were given, which closes dialogs, clears busy flags and shows notes. After a
 * shelf write, the list is always re-read from state.db rather than patched in memory.
 */
package com.raldavia.malyaar.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.raldavia.malyaar.data.Shelf
import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.util.DariNumbers
import com.raldavia.malyaar.util.MoneyMath
import com.raldavia.malyaar.voice.PiperDownloadState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lays out the whole settings page in one scrolling column. The message and backupBusy holders are
 * kept as MutableState objects as well as delegated vars, because ShelvesSection and the IO
 * helpers must write them after this lambda has returned.
 */
@Composable
fun SettingsScreen(state: AppState) {
    val shop = state.shop
    // Holds only the typed text; it is copied at tap time, so editing the field while an export
    // runs does not change the password being used.
    var backupPin by remember { mutableStateOf("") }
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    val backupBusyState = remember { mutableStateOf(false) }
    var backupBusy by backupBusyState

    // Refresh the subscription while this screen is open.
    LaunchedEffect(Unit) { state.refreshSubscription() }

    // Padding comes after verticalScroll, so it is applied inside the scrolling content rather
    // than around the viewport.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)
    ) {
        TopBar("تنظیمات", { state.back() })

        ExpiryBanner(state)
        Text("دکان من", style = MaterialTheme.typography.titleLarge)
        GroupCard {
            // Each shop field falls back to a dash when state.shop is null, so the card renders
            // before a shop is loaded; the agent line falls back to a generic label instead.
            Text("دکان: ${shop?.name ?: "—"}", style = MaterialTheme.typography.bodyLarge)
            GroupDivider()
            // The shop kind is display-only.
            Text(
                "نوع: ${shop?.kind ?: "—"} (عوض نمی‌شود)",
                style = MaterialTheme.typography.bodyLarge
            )
            GroupDivider()
            Text("ولایت: ${shop?.province ?: "—"} — کاروبار: ${shop?.businessMode ?: "—"}",
                style = MaterialTheme.typography.bodyLarge)
            GroupDivider()
            Text(
                "حساب‌دار: ${shop?.agentName ?: "حساب‌دار"}",
                style = MaterialTheme.typography.bodyLarge
            )
        }

        Spacer(Modifier.height(12.dp))
        // These cards only call state.navigate with a Screen value; their subtitles are fixed text
        // and do not reflect the real plan or state.
        SectionCard(
            "اشتراک و پرداخت",
            "ساده ۹۹ / پریمیوم ۲۵۰ افغانی",
            onClick = { state.navigate(Screen.Subscription) }
        )
        SectionCard(
            "دستگاه‌های من",
            null,
            onClick = { state.navigate(Screen.Devices) }
        )
        SectionCard(
            "پیشنهادات و مشکلات",
            "فقط ما می‌بینیم",
            onClick = { state.navigate(Screen.Feedback) }
        )
        SectionCard(
            "پشتیبان در گوگل",
            "رمزدار، در Drive خودت",
            onClick = { state.navigate(Screen.DriveBackup) }
        )
        // Renders its own card; its status text replaces the card subtitle rather than using this
        // screen's message.
        GoogleSigninSection(state)

        Spacer(Modifier.height(12.dp))

        // Export of the shop data to a file.
        SectionCard(
            "خروجی گرفتن از دکان",
            "یک فایل در Downloads",
            onClick = { state.navigate(Screen.DataExport) }
        )
        // Open the full policy in the phone browser.
        val context = LocalContext.current
        // ACTION_VIEW opens whatever app handles the link. If none can, startActivity throws and
        // the note is set; it appears under the shelf list, because only ShelvesSection renders
        // this screen's messageState.
        SectionCard(
            "حریم خصوصی و شرایط",
            "در مرورگر باز می‌شود",
            onClick = {
                try {
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://app-vendor.example/malyaar/privacy")
                        )
                    )
                } catch (_: Exception) {
                    message = "مرورگر باز نشد."
                }
            }
        )
        // Shown only when the plan string is exactly "premium"; a null subscription hides it.
        if (state.subscription?.plan == "premium") {
            SectionCard(
                "پشتیبانی چت",
                "پریمیوم — تا ۲٬۰۰۰ جواب/ماه",
                onClick = { state.navigate(Screen.GroqChat) }
            )
        }
        SectionCard(
            "تغییر رمز حساب",
            null,
            onClick = { state.navigate(Screen.ChangePassword) }
        )
        SectionCard(
            "قفل برنامه",
            "اختیاری — ۴ یا ۶ رقم",
            onClick = { state.navigate(Screen.AppLock) }
        )
        // Owner activation is shown only to the owner.
        if (state.subscription?.isOwner == true) {
            SectionCard(
                "فعال کردن پک برای دکان‌دار",
                "فقط رئیس",
                onClick = { state.navigate(Screen.OwnerActivation) }
            )
        }

        Spacer(Modifier.height(12.dp))
        Text("قفسه‌ها", style = MaterialTheme.typography.titleLarge)
        // Passing messageState lets the shelf section display notes from this screen too, so
        // privacy, backup and lock messages all appear under the shelf list.
        ShelvesSection(state, messageState)

        // Voice readiness and the manual Piper model download.
        Spacer(Modifier.height(16.dp))
        Text("صدا", style = MaterialTheme.typography.titleLarge)
        // The offline-voice sentence is chosen from isModelReady each time this group composes.
        GroupCard {
            Text(
                if (state.brain.vosk.isModelReady()) "صدای آفلاین آماده است."
                else "صدای آفلاین در حال آماده شدن است…",
                style = MaterialTheme.typography.bodyMedium
            )
            BigOutlineButton("فرمان صوتی", { state.navigate(Screen.Voice) })
            GroupDivider()
            // Four states of the downloadable voice. Only Failed and NotDownloaded offer a button;
            // Downloading shows the percent exactly as the state reports it.
            when (val piper = state.brain.tts.downloadState) {
                is PiperDownloadState.Ready ->
                    Text("صدای Piper آماده است.", style = MaterialTheme.typography.bodyMedium)
                is PiperDownloadState.Downloading ->
                    Text("در حال دانلود صدای Piper… ${piper.percent}٪ — با اینترنت صبر کن.",
                        style = MaterialTheme.typography.bodyMedium)
                is PiperDownloadState.Failed -> {
                    Text("دانلود صدای Piper نشد — اینترنت را چک کن و دوباره بزن.",
                        style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(8.dp))
                    BigOutlineButton("دوباره دانلود کن", {
                        // Launched on state.scope rather than a composition scope, so leaving
                        // Settings does not cancel the download by that route.
                        state.scope.launch(Dispatchers.IO) { warmUpVoice(state) }
                    })
                }
                is PiperDownloadState.NotDownloaded -> {
                    Text("صدای Piper دانلود نشده (۶۳ مگابایت).",
                        style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(8.dp))
                    BigOutlineButton("دانلود صدا", {
                        // Same path as the retry above: downloadVoice also ends in
                        // tts.ensureVoiceReady on the IO dispatcher.
                        state.scope.launch(Dispatchers.IO) { downloadVoice(state) }
                    })
                }
            }
        }

        // The backup password is the account password; older shops may
        // still use a 6-digit PIN.
        Text("پشتیبان", style = MaterialTheme.typography.titleLarge)
        GroupCard {
            BigTextField(
                value = backupPin,
                onValueChange = { backupPin = it },
                label = "رمز پشتیبان (رمز حسابت؛ قدیمی: ۶ رقم)"
            )
            Spacer(Modifier.height(8.dp))
            BigOutlineButton(
                "خروجی پشتیبان رمزنگاری‌شده",
                {
                    // At least four characters are required: "123" only sets the prompt and
                    // launches nothing, while "123456" or a text password proceeds. The busy check
                    // stops a second export from starting while one is still running.
                    if (backupPin.length < 4) {
                        message = "اول رمز پشتیبانت را بزن — رمز متنی حسابت، یا رمز ۶ رقمی قدیمی‌ات."
                    } else if (!backupBusy) {
                        // Set on the main thread before launching, so a quick second tap already
                        // sees it; every exit of exportBackup clears it through its show helpers.
                        backupBusy = true
                        val pinForExport = backupPin
                        state.scope.launch(Dispatchers.IO) {
                            exportBackup(shop, state, pinForExport, backupBusyState, messageState)
                        }
                    }
                },
                true,
                backupBusy
            )
            Spacer(Modifier.height(8.dp))
            BigOutlineButton(
                "قفل کردن حالا",
                {
                    // Locks first, then sets the note telling the user that sensitive actions will
                    // ask for the account password again.
                    state.lockNow()
                    message = "قفل شد — برای کار حساس دوباره رمز حسابت را می‌خواهد."
                }
            )
        }

        Spacer(Modifier.height(16.dp))
        Text("منطقهٔ خطر", color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.titleLarge)
        // Only navigates; nothing here deletes data.
        SectionCard(
            "حذف حساب",
            "حساب و همهٔ دادهٔ سرور و گوشی برای همیشه پاک می‌شود",
            onClick = { state.navigate(Screen.DeleteAccount) }
        )

        Spacer(Modifier.height(16.dp))
        Text(
            "مالیار 1.5.5 — app-vendor.example",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * The shop's shelves: the list, the new-shelf button, [messageState]'s note under them and the
 * edit dialogs. Settings and the Shelves tab both show it.
 */
@Composable
private fun ShelvesSection(state: AppState, messageState: MutableState<String?>) {
    // The shop is read once per composition. Create, edit and delete all use this captured value,
    // and the shop id scopes every shelf query.
    val shop = state.shop
    var message by messageState
    // The first list is read from state.db synchronously when this section first composes
    // (remember has no keys). Later refreshes happen only through reloadShelves; without a shop
    // the list starts empty.
    val shelvesState = remember {
        mutableStateOf(if (shop != null) state.db.listShelves(shop.id) else emptyList())
    }
    val shelves by shelvesState
    // The dialog flags are held as MutableState objects so the IO helpers can close the dialogs by
    // writing .value from Dispatchers.Main.
    val editShelf = remember { mutableStateOf<Shelf?>(null) }
    var editingShelf by editShelf
    val addShelf = remember { mutableStateOf(false) }
    var showNewShelf by addShelf

    // Each shelf is titled by its amount range. The subtitle shows the name and either the percent
    // converted by DariNumbers.toFa with a percent sign (12.5 becomes the Dari digits of "12.5")
    // or "not set".
    for (s in shelves) {
        SectionCard(
            title = "${DariNumbers.money(s.minAmount)} تا ${DariNumbers.money(s.maxAmount)} افغانی",
            subtitle = "${s.name} — سود ${
                s.profitPct?.let { DariNumbers.toFa("$it") + "٪" } ?: "تعیین نشده"
            }",
            onClick = {
                // A shelf stays visible but is not editable while
                // the app is read-only.
                if (state.readOnly) {
                    message = "اشتراکت تمام شده — برای ویرایش قفسه اول تمدید کن."
                } else {
                    editingShelf = s
                }
            }
        )
    }
    // Disabled in read-only mode, matching the tap check on existing shelves above.
    BigOutlineButton("قفسهٔ جدید", { showNewShelf = true }, enabled = !state.readOnly)

    // Shows any note in the shared holder, whether it was set here (limit or read-only) or by the
    // calling screen.
    message?.let {
        Text(it, color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyMedium)
    }

    // Copies the current shelf into a val so the dialog and its save and delete lambdas all use
    // the same non-null shelf.
    val editing = editingShelf
    if (editing != null) {
        ShelfEditDialog(
            shelf = editing,
            onDismiss = { editingShelf = null },
            onSave = { name, minA, maxA, pct ->
                state.requestAuth {
                    state.scope.launch(Dispatchers.IO) {
                        // After the save is recorded updateShelf closes the dialog and re-reads
                        // the list so the new range and percent show.
                        updateShelf(shop, state, editing, name, minA, maxA, pct, editShelf, shelvesState)
                    }
                }
            },
            onDelete = {
                state.requestAuth {
                    // Delete is gated by requestAuth in the same way and then closes the dialog
                    // and re-reads the list through deleteShelf.
                    state.scope.launch(Dispatchers.IO) {
                        deleteShelf(shop, state, editing, editShelf, shelvesState)
                    }
                }
            }
        )
    }
    if (showNewShelf) {
        // A blank new shelf; the dialog shows empty range fields for it.
        val blank = Shelf(shopId = shop?.id ?: 0, name = "", minAmount = 0, maxAmount = 0, profitPct = null)
        ShelfEditDialog(
            shelf = blank,
            onDismiss = { showNewShelf = false },
            onSave = { name, minA, maxA, pct ->
                state.scope.launch(Dispatchers.IO) {
                    // saveNewShelf sets the cap message, which is shown after the dialog closes.
                    saveNewShelf(shop, state, name, minA, maxA, pct, messageState, addShelf, shelvesState)
                }
            },
            onDelete = null
        )
    }
}

/** The Shelves tab: the same shelf list and editing as in Settings. */
@Composable
fun ShelvesScreen(state: AppState) {
    // Has its own message holder, so notes from this tab appear only here.
    val message = remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        TopBar("قفسه‌ها", { state.back() })
        ShelvesSection(state, message)
    }
}

/**
 * Edits or creates one shelf. Field texts are remembered from the shelf at first composition. The
 * save button validates the input and hands plain values to onSave; it never writes the shelf
 * itself, and it relies on the caller to remove the dialog afterwards.
 */
@Composable
private fun ShelfEditDialog(
    shelf: Shelf,
    onDismiss: () -> Unit,
    onSave: (String, Long, Long, Double?) -> Unit,
    onDelete: (() -> Unit)?
) {
    // Starts with the shelf's name; for a new shelf that is the empty string.
    var name by remember { mutableStateOf(shelf.name) }
    // Range fields start blank only when the amount is 0 and the name is empty; an existing shelf
    // whose minimum is 0 still shows "0".
    var minText by remember {
        // An empty shelf (0/0, no name) is a new shelf: start with blank
        // range fields.
        mutableStateOf(
            if (shelf.minAmount == 0L && shelf.name.isEmpty()) ""
            else shelf.minAmount.toString()
        )
    }
    var maxText by remember {
        mutableStateOf(
            if (shelf.maxAmount == 0L && shelf.name.isEmpty()) ""
            else shelf.maxAmount.toString()
        )
    }
    // Per-shelf suggested profit: blank = not set yet.
    var pctText by remember { mutableStateOf(shelf.profitPct?.toString() ?: "") }
    var error by remember { mutableStateOf<String?>(null) }
    // Double-tap guard: a second tap must not save or delete twice.
    var saving by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (shelf.id == 0L) "قفسهٔ جدید" else "ویرایش قفسه") },
        text = {
            Column {
                BigTextField(name, { name = it }, "نام قفسه")
                Spacer(Modifier.height(8.dp))
                // Keeps digits only and at most seven of them: pasting "1,250 AF" leaves "1250".
                // The largest possible amount is 9999999, which fits in a Long.
                BigTextField(minText, { minText = it.filter(Char::isDigit).take(7) },
                    "از (افغانی)", numeric = true)
                Spacer(Modifier.height(8.dp))
                BigTextField(maxText, { maxText = it.filter(Char::isDigit).take(7) },
                    "تا (افغانی)", numeric = true)
                Spacer(Modifier.height(8.dp))
                BigTextField(
                    pctText,
                    { pctText = MoneyMath.sanitizeDecimalInput(it, 6) },
                    "فیصد سود (٪ — خالی یعنی تعیین نشده)",
                    numeric = true
                )
                Text(
                    "فیصد تازه فقط از امروز است.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                ErrorNote(error)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (!saving) {
                    // Checks run in order (name, then range, then percent) and stop at the first
                    // failure. For example, min "500" with max "100" gives the range error, and so
                    // does an empty min because toLongOrNull returns null. Equal bounds such as
                    // 100 to 100 pass.
                    val minimum = minText.toLongOrNull()
                    val maximum = maxText.toLongOrNull()
                    var profitPercent: Double? = null
                    var finishEarly = false
                    if (name.isBlank()) {
                        error = "نام قفسه لازم است."
                        finishEarly = true
                    } else if (minimum == null || maximum == null || maximum < minimum) {
                        error = "اعداد بازه درست نیستند."
                        finishEarly = true
                    } else {
                        // A blank percent field is allowed and means "not set" (null). Non-blank
                        // text that parsePercent rejects sets the percent error instead.
                        val percent = MoneyMath.parsePercent(pctText)
                        if (pctText.isNotBlank() && percent == null) {
                            error = "فیصد سود درست نیست."
                            finishEarly = true
                        } else {
                            error = null
                            profitPercent = percent
                        }
                    }
                    if (!finishEarly) {
                        // Set before onSave and never cleared here, so both save and delete stay
                        // disabled until the caller closes the dialog.
                        saving = true
                        // The values are non-null here: reaching this point means the range
                        // branch, which tests for null, did not fire.
                        onSave(name, minimum!!, maximum!!, profitPercent)
                    }
                }
            }, modifier = Modifier.heightIn(min = 48.dp), enabled = !saving) {
                LangText("ذخیره")
            }
        },
        dismissButton = {
            Column {
                // Minimum 48dp touch height for the text buttons.
                TextButton(onClick = onDismiss, modifier = Modifier.heightIn(min = 48.dp)) {
                    LangText("انصراف")
                }
                // Only an existing shelf gets a delete button; the new-shelf dialog passes null.
                if (onDelete != null) {
                    TextButton(onClick = {
                        if (!saving) {
                            // Delete shares the saving flag with save, so a tap on either one
                            // disables both.
                            saving = true
                            onDelete()
                        }
                    }, modifier = Modifier.heightIn(min = 48.dp), enabled = !saving) {
                        LangText(
                            "حذف قفسه",
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                }
            }
        }
    )
}

/**
 * A standalone save button whose fields are passed in as MutableState. It parses amounts with
 * DariNumbers.parseAmount and the percent with MoneyMath.parseDecimal. Beyond the checks in
 * ShelfEditDialog, it requires the percent to be within 0 to 100 (for example, "120" is rejected).
 * It trims the name before calling onSave, and it passes min and max as nullable.
 */
@Composable
private fun ShelfEditDialogContent(
  saving: MutableState<Boolean>,
  minText: MutableState<String>,
  maxText: MutableState<String>,
  pctText: MutableState<String>,
  name: MutableState<String>,
  error: MutableState<String?>,
  onSave: (String, Long?, Long?, Double?) -> Unit,
) {
  TextButton(
    onClick = {
      if (!saving.value) {
        val min = DariNumbers.parseAmount(minText.value)
        val max = DariNumbers.parseAmount(maxText.value)
        val pct = MoneyMath.parseDecimal(pctText.value)
        // The first matching branch sets its error and nothing is saved. The else branch is
        // reached only when min and max are non-null and ordered, and the percent is blank or
        // within 0 to 100.
        when {
          name.value.isBlank() -> error.value = "نام قفسه را بنویس."
          !(min != null && max != null && min <= max) -> error.value = "بازه درست نیست."
          pctText.value.isNotBlank() && pct == null -> error.value = "فیصد درست نیست."
          pct != null && (pct < 0.0 || pct > 100.0) -> error.value = "فیصد بین ۰ تا ۱۰۰ باشد."
          else -> {
            saving.value = true
            onSave(name.value.trim(), min, max, pct)
          }
        }
      }
    },
    modifier = Modifier.heightIn(min = 48.dp),
    enabled = !saving.value,
  ) { Text(Strings.SAVE) }
}

/**
 * Adds a shelf unless the plan's cap is reached. The cap is 50 on premium and 8 otherwise, and it
 * is compared with the current row count in state.db. For example, a basic shop with 8 shelves
 * gets the limit note and nothing is recorded; with 7 shelves the create is recorded.
 */
internal suspend fun saveNewShelf(
  shop: Shop?,
  state: AppState,
  name: String,
  min: Long,
  max: Long,
  pct: Double?,
  message: MutableState<String?>,
  addShelf: MutableState<Boolean>,
  shelves: MutableState<List<Shelf>>,
) {
  shop?.let {
    val limit = if (state.subscription?.plan == "premium") 50 else 8
    // The count is read on the IO thread just before recording, so it includes shelves saved
    // earlier in this session.
    val n = state.db.listShelves(it.id).size
    if (n >= limit) {
      withContext(Dispatchers.Main) { showShelfLimitMessage(limit, message) }
    } else {
      // Passes both the local shop id and state.serverShopId; the range and percent are passed
      // unchanged from the dialog.
      state.sync.recordShelfCreateOffline(it.id, state.serverShopId, name, min, max, pct)
    }
  }
  // Runs on the main thread whether or not a shelf was added, even without a shop.
  withContext(Dispatchers.Main) {
    // Runs on every path, including the limit case and a null shop, so the dialog always closes.
    // The limit note, set just before, stays visible below the list.
    closeAddShelf(addShelf, shop, state, shelves)
  }
}

/**
 * Records the edited shelf through state.sync, then closes the dialog and re-reads the list on the
 * main thread. When the shop is null it returns before any of this, so the dialog stays open.
 */
suspend fun updateShelf(
    shop: Shop?,
    state: AppState,
    s: Shelf,
    name: String,
    min: Long,
    max: Long,
    pct: Double?,
    editShelf: MutableState<Shelf?>,
    shelves: MutableState<List<Shelf>>
) {
    if (shop == null) return
    // copy keeps the shelf's id and shop id and changes only the name, range and percent.
    state.sync.recordShelfUpdateOffline(
        shop.id,
        state.serverShopId,
        s.copy(name = name, minAmount = min, maxAmount = max, profitPct = pct)
    )
    withContext(Dispatchers.Main) {
        setEditShelf(editShelf, null)
        reloadShelves(shop, state, shelves)
    }
}

/**
 * Records the delete by the shelf's id, then clears the dialog and reloads the list, the same way
 * updateShelf does.
 */
suspend fun deleteShelf(
    shop: Shop?,
    state: AppState,
    s: Shelf,
    editShelf: MutableState<Shelf?>,
    shelves: MutableState<List<Shelf>>
) {
    if (shop == null) return
    state.sync.recordShelfDeleteOffline(shop.id, state.serverShopId, s.id)
    withContext(Dispatchers.Main) {
        setEditShelf(editShelf, null)
        reloadShelves(shop, state, shelves)
    }
}

/**
 * Writes Compose state, so it is called only from Dispatchers.Main; saveNewShelf wraps it in
 * withContext for that.
 */
fun closeAddShelf(
    addShelf: MutableState<Boolean>,
    shop: Shop?,
    state: AppState,
    shelves: MutableState<List<Shelf>>
) {
    setAddShelf(addShelf, false)
    reloadShelves(shop, state, shelves)
}

/**
 * The text is chosen by comparing the limit with 50. It therefore matches the values used in
 * saveNewShelf, and any other limit gets the basic-plan text.
 */
fun showShelfLimitMessage(shelfLimit: Int, message: MutableState<String?>) {
    setSettingsMessage(
        message,
        if (shelfLimit == 50) {
            "در پلن پریمیوم بیشینه ۵۰ قفسه است."
        } else {
            "در پلن ساده بیشینه ۸ قفسه است — برای ۵۰ قفسه به پریمیوم ارتقا بده."
        }
    )
}

/** Re-reads the shop's shelves after a create, edit or delete; without a shop it does nothing. */
fun reloadShelves(shop: Shop?, state: AppState, shelves: MutableState<List<Shelf>>) {
    if (shop != null) shelves.value = state.db.listShelves(shop.id)
}

/**
 * These three setters only assign .value. Their callers invoke them on the main thread.
 */
private fun setEditShelf(editShelf: MutableState<Shelf?>, shelf: Shelf?) { editShelf.value = shelf }

private fun setAddShelf(addShelf: MutableState<Boolean>, open: Boolean) { addShelf.value = open }

private fun setSettingsMessage(message: MutableState<String?>, text: String?) { message.value = text }

/**
 * Used by the retry button; it suspends until tts.ensureVoiceReady returns.
 */
private suspend fun warmUpVoice(state: AppState) {
    state.brain.tts.ensureVoiceReady()
}

/**
 * Used by the first-download button; it makes the same ensureVoiceReady call.
 */
private suspend fun downloadVoice(state: AppState) {
    state.brain.tts.ensureVoiceReady()
}

/**
 * Needs both the shop's server id and a connection; without either it shows the pending note and
 * stops. Otherwise it runs syncAll, asks the server for an export encrypted with pin, and stores
 * the returned JSON. Each path writes the UI holders on Dispatchers.Main and clears backupBusy.
 */
suspend fun exportBackup(
    shop: Shop?,
    state: AppState,
    pin: String,
    backupBusy: MutableState<Boolean>,
    message: MutableState<String?>
) {
    val serverId = shop?.serverId
    if (serverId == null || !state.sync.isOnline()) {
        withContext(Dispatchers.Main) { showBackupPending(backupBusy, message) }
        return
    }
    // Flush the outbox first, so the backup holds what was just recorded.
    state.sync.syncAll()
    when (val result = state.api.backupExport(serverId, pin)) {
        is ApiResult.Ok -> {
            // writeText replaces any earlier file of the same name in the app's private files
            // directory, so only the latest export is kept.
            File(state.context.filesDir, "malyaar-backup.json").writeText(result.value.toString())
            withContext(Dispatchers.Main) {
                showEncryptedBackupSaved(backupBusy, message)
            }
        }

        is ApiResult.Fail -> withContext(Dispatchers.Main) {
            showBackupFailure(result, backupBusy, message)
        }
    }
}

// Tells the user the server backup will run once the device is online; local data stays safe.
private fun showBackupPending(backupBusy: MutableState<Boolean>, message: MutableState<String?>) {
    backupBusy.value = false
    message.value =
        "\u067e\u0634\u062a\u06cc\u0628\u0627\u0646 \u0633\u0631\u0648\u0631 \u0648\u0642\u062a\u06cc \u0627\u0646\u062a\u0631\u0646\u062a \u0622\u0645\u062f \u06af\u0631\u0641\u062a\u0647 \u0645\u06cc\u200c\u0634\u0648\u062f \u2014 \u062f\u0627\u062f\u0647 \u0631\u0648\u06cc \u06af\u0648\u0634\u06cc \u0627\u0645\u0646 \u0627\u0633\u062a."
}

/**
 * Casts to Fail, so it must only be given failed results; exportBackup calls it only from its Fail
 * branch. The server's Dari message is shown as it arrives.
 */
private fun showBackupFailure(
    r: ApiResult<JSONObject>,
    backupBusy: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    backupBusy.value = false
    message.value = (r as ApiResult.Fail).messageFa
}

// The encrypted backup was saved and can only be opened with the user's password.
private fun showEncryptedBackupSaved(
    backupBusy: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    backupBusy.value = false
    message.value =
        "\u067e\u0634\u062a\u06cc\u0628\u0627\u0646 \u0631\u0645\u0632\u0646\u06af\u0627\u0631\u06cc\u200c\u0634\u062f\u0647 \u0630\u062e\u06cc\u0631\u0647 \u0634\u062f \u2014 \u0641\u0642\u0637 \u0628\u0627 \u0631\u0645\u0632\u062a \u0628\u0627\u0632 \u0645\u06cc\u200c\u0634\u0648\u062f."
}

/**
 * Sign-in with Google for this account. The browser flow is GoogleSigninRunner's; a Gmail that has
 * no account yet comes back as a link token, which tryLinkPendingGoogle links to this account (its
 * answer shows in the root's googleLinkMessage dialog).
 */
@Composable
private fun GoogleSigninSection(state: AppState) {
    // remember keeps one runner across recompositions, so the resume effect polls the sign-in that was started.
    val runner = remember { GoogleSigninRunner(state) }
    // Set true on tap and then recomputed on every event, so only a Waiting event keeps it true.
    var busy by remember { mutableStateOf(false) }
    var info by remember { mutableStateOf<String?>(null) }
    // Cancels the runner when this section leaves the composition.
    DisposableEffect(Unit) { onDispose { runner.cancel(false) } }
    // Maps each sign-in event to the card subtitle. For NeedsPhone it stores the link token on
    // state and immediately tries to link it; the subtitle then returns to the default prompt
    // because info is null.
    val onEvent: (GoogleSigninEvent) -> Unit = { event ->
        busy = event is GoogleSigninEvent.Waiting
        info = when (event) {
            is GoogleSigninEvent.Waiting -> "گوگل باز شد — با جیمیلت وارد شو، بعد برگرد به برنامه."
            is GoogleSigninEvent.NeedsPhone -> {
                state.pendingGoogleLinkToken = event.linkToken
                state.tryLinkPendingGoogle()
                null
            }
            is GoogleSigninEvent.Ready -> "این جیمیل از قبل به حسابت وصل است."
            is GoogleSigninEvent.CodeRequired -> event.messageFa
            is GoogleSigninEvent.Failed -> event.messageFa
        }
    }
    // Receives the same remembered runner and the same callback as the tap handler, so results
    // that arrive on resume update this card.
    GoogleSigninResumeEffect(runner, onEvent)
    SectionCard(
        "ورود با گوگل",
        info ?: "جیمیلت را به حساب وصل کن",
        onClick = {
            if (!busy) {
                busy = true
                runner.start(onEvent)
            }
        }
    )
}

// ---------------------------------------------------------------------------
// Devices — list of the account's devices, with revoke for lost phones.
// ---------------------------------------------------------------------------

@Composable
fun DevicesScreen(state: AppState) {
    // A null device array means not loaded yet or the load failed; a failure's text goes into
    // messageState instead.
    val devicesState = remember { mutableStateOf<JSONArray?>(null) }
    val devices by devicesState
    val messageState = remember { mutableStateOf<String?>(null) }
    val message by messageState
    val revoking = remember { mutableStateOf<String?>(null) }
    var revokingId by revoking

    fun load() = loadDevices(state, devicesState, messageState)

    // A load is started only while both the list and the message are null. Once either is set,
    // recompositions do not reload.
    if (devices == null && message == null) {
        load()
    }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        TopBar("دستگاه‌های من", { state.back() })
        Text(
            "گوشی گم‌شده را از اینجا بیرون کن.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        message?.let {
            Text(it, color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(12.dp))

        val list = devices
        if (list == null) {
            EmptyNote("وقتی اینترنت آمد، دستگاه‌ها را می‌بینی.")
        } else {
            // Fields are read with org.json defaults: a missing label shows a generic name, a
            // missing last_seen shows blank, and only revoked == 1 counts as revoked.
            for (i in 0 until list.length()) {
                val d = list.getJSONObject(i)
                val id = d.optString("device_id")
                val label = d.optString("device_label", "دستگاه")
                val revoked = d.optInt("revoked", 0) == 1
                // Compared with state.deviceId, so the current phone is marked and never offered a
                // revoke button.
                val isThisPhone = id == state.deviceId
                SectionCard(
                    title = "$label${if (isThisPhone) " (همین گوشی)" else ""}",
                    subtitle = if (revoked) "بیرون شده"
                    else "وصل است — آخرین بار: ${d.optString("last_seen", "")}"
                ) {
                    // Only other, not yet revoked devices can be revoked.
                    if (!revoked && !isThisPhone) {
                        TextButton(
                            onClick = {
                                if (revokingId == null) {
                                    state.requestAuth {
                                        revokingId = id
                                        state.scope.launch(Dispatchers.IO) {
                                            revokeDevice(state, id, revoking, devicesState, messageState)
                                        }
                                    }
                                }
                            },
                            // 48dp touch height; disabled while a revoke is
                            // in flight.
                            modifier = Modifier.heightIn(min = 48.dp),
                            enabled = revokingId == null
                        ) { LangText("حذف", color = MaterialTheme.colorScheme.error) }
                    }
                }
            }
            // An empty but present array shows this note; a null array shows the offline note
            // above instead.
            if (list.length() == 0) EmptyNote("دستگاهی نیست.")
        }
    }
}

/**
 * Fetches on IO and writes either the device array or the failure text on Main. optJSONArray
 * yields null when "devices" is missing or is not an array.
 */
private fun loadDevices(state: AppState, devices: MutableState<JSONArray?>, message: MutableState<String?>) {
    state.scope.launch(Dispatchers.IO) {
        when (val result = state.api.listDevices()) {
            is ApiResult.Ok -> withContext(Dispatchers.Main) { setDevicesFromResult(result, devices) }
            is ApiResult.Fail -> withContext(Dispatchers.Main) { showDevicesFailure(result, message) }
        }
    }
}

/**
 * Casts to Ok, so it is called only from the Ok branch.
 */
private fun setDevicesFromResult(r: ApiResult<JSONObject>, devices: MutableState<JSONArray?>) {
    devices.value = (r as ApiResult.Ok).value.optJSONArray("devices")
}

private fun showDevicesFailure(r: ApiResult<JSONObject>, message: MutableState<String?>) {
    message.value = (r as ApiResult.Fail).messageFa
}

/**
 * Whatever the revoke call returns, it clears the pending id and reloads the list, so the screen
 * then shows the server's current state.
 */
private suspend fun revokeDevice(
    state: AppState,
    id: String?,
    revokingId: MutableState<String?>,
    devices: MutableState<JSONArray?>,
    message: MutableState<String?>,
) {
    // The id comes from optString, which returns a string rather than null, so the !! does not
    // throw for callers in this file.
    state.api.revokeDevice(id!!)
    // Clear the pending revoke and reload the device list on the UI thread.
    withContext(Dispatchers.Main) {
        revokingId.value = null
        // Called from Main, it starts a new IO coroutine, so this function returns without waiting
        // for the reload.
        loadDevices(state, devices, message)
    }
}
