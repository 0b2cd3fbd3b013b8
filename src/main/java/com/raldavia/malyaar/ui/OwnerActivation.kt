/*
 * Lets an owner activate a pack for a shopkeeper's phone, and review, approve or reject pending
 * payments. OwnerActivationScreen keeps all state in remembered MutableState objects and passes
 * them to top-level helpers. Those helpers call the API on Dispatchers.IO inside state.scope and
 * write results back on Dispatchers.Main. Activation runs confirm, then requestAuth, then
 * confirmPack. Receipt review runs openReceipt, then downloadReceiptImage. Approve/reject runs the
 * non-suspend decidePending, then requestAuth, then the suspend decidePending, then loadPending.
 * One busy flag is shared by activation and by approve/reject, so either one in flight blocks the
 * other.
 */
package com.raldavia.malyaar.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp

import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.net.MalyaarApi
import com.raldavia.malyaar.net.Pack
import com.raldavia.malyaar.util.DariNumbers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A null subscription is handled the same as a non-owner: only a back bar and a notice are shown,
 * and the function returns before any of the activation or receipt state below is created.
 */
@Composable
fun OwnerActivationScreen(state: AppState) {
    val sub = state.subscription
    if (sub == null || !sub.isOwner) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        ) {
            TopBar("فعال کردن پک", { state.back() })
            Text("این بخش فقط برای رئیس است.", style = MaterialTheme.typography.bodyLarge)
        }
        return
    }

    // ---- Shopkeeper activation ----
    var phone by remember { mutableStateOf("") }
    // Null means the packs are still loading; the list shows a loading line until the loadPacks
    // callback assigns it.
    var packs by remember { mutableStateOf<List<Pack>?>(null) }
    // Only CACHE and FALLBACK show an offline notice above the packs; any other value, including
    // null, shows nothing.
    var packSource by remember { mutableStateOf<PackSource?>(null) }
    var selectedPackId by remember { mutableStateOf<String?>(null) }
    // The MutableState object is kept alongside the delegate so it can be handed to confirmPack
    // and decidePending, which write .value from coroutines; errorState and confirmState follow
    // the same pattern.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val confirmState = remember { mutableStateOf<MalyaarApi.ConfirmOut?>(null) }
    var confirmOut by confirmState

    // ---- Pending receipts (below activation) ----
    val pendingState = remember { mutableStateOf<List<MalyaarApi.PendingPayment>?>(null) }
    // Null means loading and an empty list means nothing is pending; the list below renders these
    // two cases differently.
    val pending by pendingState
    val pendingErrorState = remember { mutableStateOf<String?>(null) }
    val pendingError by pendingErrorState
    // Receipt viewer state for the payment the owner opened.
    val openedPayment = remember { mutableStateOf<MalyaarApi.PendingPayment?>(null) }
    // Holds the raw downloaded bytes; decoding into an image happens only inside the card that is
    // open.
    val receiptBitmap = remember { mutableStateOf<ByteArray?>(null) }
    val receiptLoading = remember { mutableStateOf(false) }
    val rejectionReason = remember { mutableStateOf("") }
    val pendingMessage = remember { mutableStateOf<String?>(null) }
    val pendingNote by pendingMessage

    // Runs once when the screen enters composition. loadPending launches on state.scope rather
    // than on this effect's scope, so the request is not tied to this effect.
    LaunchedEffect(Unit) { loadPending(state, pendingState, pendingErrorState) }

    LaunchedEffect(Unit) {
        // The callback assigns both the list and its source together, so the offline notice always
        // matches the list shown.
        loadPacks(state) { list, source ->
            packs = list; packSource = source
        }
    }

    // Activation phone is an Afghan local shopkeeper number (07XXXXXXXX).
    // Validate the full local shape only.
    val digits = phone.filter { it.isDigit() }               // canonical, no separators
    // Requires exactly ten digits starting with 07: "0701234567" passes, while "701234567" (nine
    // digits) and "0093701234567" fail.
    val phoneValid = digits.matches(Regex("^07\\d{8}$"))
    // Null when no pack is chosen yet, or when the chosen id is not in the current list.
    val selectedPack = packs?.firstOrNull { it.id == selectedPackId }

    // Repeats the button's checks so a call made while busy or with bad input only sets an error
    // message.
    fun confirm() {
        if (busy) return
        if (!phoneValid) { error = "شماره درست نیست — شمارهٔ موبایل افغانستان را بده (۰۷...، ۱۰ رقم)."; return }
        if (selectedPack == null) { error = "اول پک را انتخاب کن."; return }
        // Clears the previous outcome so an older success or error is not shown beside the new
        // attempt.
        error = null; confirmOut = null
        // The id and the digits are captured now, so the request uses the values confirmed at this
        // moment even if the fields change during authentication.
        val packId = selectedPack.id
        // Authenticate before the phone + selected pack is sent for activation.
        state.requestAuth {
            // busy is only set when requestAuth runs this callback; until then the button stays
            // enabled.
            busy = true
            // confirmPack resets busy on the main thread whether the call succeeds or fails.
            state.scope.launch(Dispatchers.IO) {
                confirmPack(state, digits, packId, busyState, confirmState, errorState)
            }
        }
    }

    // ---------------- layout ----------------
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    ) {
        TopBar("فعال کردن پک برای دکان‌دار", { state.back() })
        Text("شماره و پک را انتخاب کن. فقط رئیس.", style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(16.dp))

        BigTextField(
            value = phone,
            onValueChange = { phone = it.filter(Char::isDigit).take(10) },
            label = "شمارهٔ موبایل دکان‌دار (۰۷...)",
            numeric = true,
        )
        // The hint appears only once typing has started, so an empty field shows no error.
        if (phone.isNotEmpty() && !phoneValid) {
            ErrorNote("شماره درست نیست — شمارهٔ موبایل افغانستان را بده (۰۷...، ۱۰ رقم).")
        }

        Spacer(Modifier.height(16.dp))
        Text("پک", style = MaterialTheme.typography.titleMedium)
        when (packSource) {
            PackSource.CACHE -> Text(
                "انترنت نیست — قیمت‌های آخرین بار نشان داده می‌شود.",
                color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium,
            )
            PackSource.FALLBACK -> Text(
                "انترنت نیست — قیمت‌های پیش‌فرض نشان داده می‌شود؛ وقتی وصل شدی تازه می‌شود.",
                color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium,
            )
            else -> {}
        }

        val list = packs
        if (list == null) {
            Text("پک‌ها بار می‌شوند...", style = MaterialTheme.typography.bodyMedium)
        } else {
            // Grouped: Simple plan first, then Premium.
            Text("ساده", style = MaterialTheme.typography.titleMedium)
            // Packs whose plan is neither "simple" nor "premium" are not shown in either group.
            for (p in list.filter { it.plan == "simple" }) {
                PackCard(pack = p, selected = p.id == selectedPackId, onSelect = { selectedPackId = p.id })
            }
            Spacer(Modifier.height(8.dp))
            Text("پریمیوم", style = MaterialTheme.typography.titleMedium)
            for (p in list.filter { it.plan == "premium" }) {
                PackCard(pack = p, selected = p.id == selectedPackId, onSelect = { selectedPackId = p.id })
            }
        }

        Spacer(Modifier.height(16.dp))
        ErrorNote(error)
        if (busy) {
            CircularProgressIndicator()
        } else {
            // The button stays disabled until the phone is valid and a pack is selected.
            BigButton("فعال کن", onClick = ::confirm, enabled = phoneValid && selectedPack != null)
        }

        // The result stays on screen until the next confirm clears it.
        val out = confirmOut
        if (out != null) {
            Spacer(Modifier.height(16.dp))
            Text("پک فعال شد", style = MaterialTheme.typography.titleLarge)
            if (out.messageFa.isNotEmpty()) {
                Text(out.messageFa, style = MaterialTheme.typography.bodyLarge)
            }
            Text(
                "پلن: " + (if (out.plan == "premium") "پریمیوم" else "ساده"),
                style = MaterialTheme.typography.bodyMedium,
            )
            if (out.planUntil.isNotEmpty()) {
                // Shows only the first ten characters of planUntil, with digits converted by
                // DariNumbers.toFa.
                Text("تا: ${DariNumbers.toFa(out.planUntil.take(10))}", style = MaterialTheme.typography.bodyMedium)
            }
        }

        // ---------------- Pending receipts, below activation ----------------
        Spacer(Modifier.height(24.dp))
        Text("رسیدهای در انتظار", style = MaterialTheme.typography.titleLarge)
        Text("رسید را ببین، بعد تایید یا رد کن.", style = MaterialTheme.typography.bodyMedium)
        ErrorNote(pendingError)
        // Shows the outcome of the receipt download and of approve/reject, since all write
        // pendingMessage.
        pendingNote?.let {
            Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyLarge)
        }
        val pendingList = pending
        when {
            pendingList == null -> Text("رسیدها بار می‌شوند...", style = MaterialTheme.typography.bodyMedium)
            pendingList.isEmpty() -> Text("رسید در انتظاری نیست.", style = MaterialTheme.typography.bodyMedium)
            else -> for (p in pendingList) {
                // Human labels, not raw server keys.
                val planFa = if (p.plan == "premium") "پریمیوم" else "ساده"
                // Unknown method keys fall through and are shown exactly as the server sent them.
                val methodFa = when (p.method) {
                    "hesabpay" -> "HesabPay"
                    "atomapay" -> "AtomaPay"
                    "cash" -> "نقدی"
                    "manual" -> "دستی"
                    else -> p.method
                }
                Card(
                    shape = MalyaarCardShape,
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                    modifier = Modifier.padding(vertical = 6.dp).fillMaxWidth(),
                ) {
                    // Every card receives the same shared state objects, so opening one payment's
                    // viewer closes whichever was open before.
                    OwnerActivationScreenCardContent(
                        p, planFa, methodFa, state, openedPayment, receiptBitmap, rejectionReason,
                        pendingMessage, receiptLoading, busyState, pendingState, pendingErrorState,
                    )
                }
            }
        }
    }
}

/**
 * Fire-and-forget reload. On success it replaces the list and clears the error; on failure it sets
 * only the error, so the previous list stays visible beneath it. It runs at screen start and after
 * each successful decision.
 */
private fun loadPending(
    state: AppState,
    pending: MutableState<List<MalyaarApi.PendingPayment>?>,
    pendingError: MutableState<String?>,
) {
    state.scope.launch(Dispatchers.IO) {
        when (val r = state.api.adminListPendingPayments()) {
            is ApiResult.Ok -> withContext(Dispatchers.Main) { r.loadPendingOk(pending, pendingError) }
            is ApiResult.Fail -> withContext(Dispatchers.Main) { r.loadPendingFail(pendingError) }
        }
    }
}

/**
 * Resets the viewer for p first: it clears the old image, the rejection reason and any message. A
 * payment with no receipts becomes the open one without a download, so the card shows the cash
 * note. Only the first receipt is ever fetched.
 */
private fun openReceipt(
    state: AppState,
    openedPayment: MutableState<MalyaarApi.PendingPayment?>,
    receiptBitmap: MutableState<ByteArray?>,
    rejectionReason: MutableState<String>,
    pendingMessage: MutableState<String?>,
    receiptLoading: MutableState<Boolean>,
    p: MalyaarApi.PendingPayment,
) {
    openedPayment.value = p
    receiptBitmap.value = null
    rejectionReason.value = ""
    pendingMessage.value = null
    val receipt = p.receipts.firstOrNull() ?: return // early-return guard
    // This loading flag is shared, but only the card whose payment is open shows the spinner.
    receiptLoading.value = true
    state.scope.launch(Dispatchers.IO) {
        when (val r = state.api.downloadReceiptImage(p.paymentId, receipt.receiptId)) {
            is ApiResult.Ok -> withContext(Dispatchers.Main) { r.applyReceipt(receiptBitmap, receiptLoading) }
            is ApiResult.Fail -> withContext(Dispatchers.Main) { ReceiptFailure(r, receiptLoading, pendingMessage)() }
        }
    }
}

/**
 * This is the UI-side overload; Kotlin picks it over the suspend overload because its first
 * parameter is AppState. It checks busy and the rejection reason, then runs the suspend overload
 * after authentication.
 */
private fun decidePending(
    state: AppState,
    busy: MutableState<Boolean>,
    rejectionReason: MutableState<String>,
    pendingMessage: MutableState<String?>,
    openedPayment: MutableState<MalyaarApi.PendingPayment?>,
    receiptBitmap: MutableState<ByteArray?>,
    pending: MutableState<List<MalyaarApi.PendingPayment>?>,
    pendingError: MutableState<String?>,
    p: MalyaarApi.PendingPayment,
    approve: Boolean,
) {
    if (busy.value) return
    // The reason is trimmed, so a whitespace-only reason counts as empty; an approval ignores the
    // reason.
    val reason = rejectionReason.value.trim()
    if (!approve && reason.isEmpty()) {
        pendingMessage.value = "دلیل رد را بنویس — دکان‌دار آن را می‌بیند."; return
    }
    // Authenticate before the approve/reject action runs against the server.
    state.requestAuth {
        // The old message is cleared here, so an earlier outcome is not left beside the new
        // request.
        busy.value = true; pendingMessage.value = null
        state.scope.launch(Dispatchers.IO) {
            decidePending(p, approve, state, reason, busy, pendingMessage, openedPayment, receiptBitmap, pending, pendingError)
        }
    }
}

/** Confirms a pack for the target phone and publishes the outcome on the main thread. */
internal suspend fun confirmPack(
    state: AppState,
    targetPhone: String,
    packId: String,
    busy: MutableState<Boolean>,
    confirmResult: MutableState<MalyaarApi.ConfirmOut?>,
    error: MutableState<String?>,
) {
    // Runs on the caller's dispatcher, which is IO when launched from confirm.
    val r = state.api.ownerConfirmPayment(targetPhone, packId)
    withContext(Dispatchers.Main) {
        // busy is cleared before the branch, so both success and failure re-enable the button.
        busy.value = false
        when (r) {
            is ApiResult.Ok -> confirmResult.value = r.value
            is ApiResult.Fail -> error.value = r.messageFa
        }
    }
}

/** Approves (through its first receipt, if any) or rejects a pending payment, then reloads the list. */
internal suspend fun decidePending(
    payment: MalyaarApi.PendingPayment,
    approve: Boolean,
    state: AppState,
    reason: String,
    busy: MutableState<Boolean>,
    pendingMessage: MutableState<String?>,
    selectedPending: MutableState<MalyaarApi.PendingPayment?>,
    receiptBytes: MutableState<ByteArray?>,
    pending: MutableState<List<MalyaarApi.PendingPayment>?>,
    pendingError: MutableState<String?>,
) {
    // An approval with a receipt confirms that first receipt; without one it confirms the payment
    // itself (the cash case). A rejection always goes by paymentId and reason.
    val receipt = payment.receipts.firstOrNull()
    val result = if (approve) {
        if (receipt != null) state.api.adminConfirmReceipt(payment.paymentId, receipt.receiptId)
        else state.api.adminConfirmPayment(payment.paymentId)
    } else {
        state.api.adminRejectPayment(payment.paymentId, reason)
    }
    withContext(Dispatchers.Main) {
        busy.value = false
        when (result) {
            is ApiResult.Ok -> {
                pendingMessage.value =
                    if (approve) "تایید شد — اشتراک دکان‌دار فعال شد." else "رد شد — دکان‌دار دلیل را می‌بیند."
                // On success the viewer closes and its bytes are dropped. On failure it stays open
                // with the typed reason kept, so the owner can retry.
                selectedPending.value = null
                receiptBytes.value = null
                // The reload launches its own IO coroutine, so the list refreshes after this
                // main-thread block returns.
                loadPending(state, pending, pendingError)
            }
            is ApiResult.Fail -> pendingMessage.value = result.messageFa
        }
    }
}

/**
 * Meant to be called on the main thread; it writes Compose state for a successful list load.
 */
internal fun ApiResult.Ok<List<MalyaarApi.PendingPayment>>.loadPendingOk(
    pending: MutableState<List<MalyaarApi.PendingPayment>?>,
    pendingError: MutableState<String?>,
) { pending.value = value; pendingError.value = null }

internal fun ApiResult.Fail.loadPendingFail(
    pendingError: MutableState<String?>,
) { pendingError.value = messageFa }

/**
 * Stores the image bytes and ends the spinner; both writes happen together on the main thread.
 */
internal fun ApiResult.Ok<ByteArray>.applyReceipt(
    receiptBytes: MutableState<ByteArray?>,
    receiptBusy: MutableState<Boolean>,
) {
    receiptBytes.value = value
    receiptBusy.value = false
}

/**
 * The cast in invoke assumes a Fail result; it is only constructed in the Fail branch of
 * openReceipt.
 */
internal class ReceiptFailure(
    private val result: ApiResult<ByteArray>,
    private val receiptBusy: MutableState<Boolean>,
    private val pendingMessage: MutableState<String?>,
) {
    operator fun invoke() {
        // Ends the spinner and moves the server's message into pendingMessage, which shows at the
        // top of the receipts section.
        receiptBusy.value = false
        pendingMessage.value = (result as ApiResult.Fail).messageFa
    }
}

/**
 * Card content for one pending payment: its details, the receipt viewer and
 * the approve / reject controls.
 */
@Composable
internal fun OwnerActivationScreenCardContent(
    payment: MalyaarApi.PendingPayment,
    planFa: String,
    methodFa: String,
    state: AppState,
    selectedPending: MutableState<MalyaarApi.PendingPayment?>,
    receiptBytes: MutableState<ByteArray?>,
    rejectReason: MutableState<String>,
    pendingMessage: MutableState<String?>,
    receiptBusy: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    pending: MutableState<List<MalyaarApi.PendingPayment>?>,
    pendingError: MutableState<String?>,
) {
    // Lays out one payment: its phone and amount, plan and method, receipt status and date, then a
    // toggle that reveals the receipt, the reason field and the two decision buttons.
    Column(
          modifier = Modifier.padding(16.dp),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start
        ) {
            Text(
                  text = "${payment.accountPhone} — ${DariNumbers.money(payment.amountAfn)} افغانی",
                  style = MaterialTheme.typography.titleMedium
                )
            Text(
                  text = "$planFa ${DariNumbers.toFa(payment.months.toString())} ماهه — $methodFa",
                  style = MaterialTheme.typography.bodyMedium
                )
            // Any payment without receipts is labelled as cash, regardless of its method.
            val receiptWord: String = if (payment.receipts.isNotEmpty()) {
              "رسید فرستاده شده"
            } else "بدون رسید (نقدی)"
            Text(
                  text = receiptWord,
                  color = MaterialTheme.colorScheme.primary,
                  style = MaterialTheme.typography.bodyMedium
                )
            if (payment.createdAt.isNotEmpty()) {
              Text(
                  text = "فرستاده شد: " + DariNumbers.toFa(payment.createdAt.take(10)),
                  style = MaterialTheme.typography.bodyMedium
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            // Only one payment can be viewed at a time, because selectedPending is shared by all
            // cards.
            val viewing: Boolean = selectedPending.value?.paymentId == payment.paymentId
            val viewLabel: String = if (viewing) "بستن" else "دیدن رسید"
            // Toggles the receipt viewer for this payment.
            val onClickView: () -> Unit = remember(payment, state){ {
              // Re-reads the selection at click time rather than using viewing, which may be stale
              // by then.
              if (selectedPending.value?.paymentId == payment.paymentId) {
                selectedPending.value = null
                receiptBytes.value = null
              } else {
                openReceipt(state, selectedPending, receiptBytes, rejectReason, pendingMessage, receiptBusy, payment)
              }
            } }
            BigButton(text = viewLabel, onClick = onClickView)
            if (viewing) {
              Spacer(modifier = Modifier.height(8.dp))
              if (receiptBusy.value) {
                CircularProgressIndicator()
              } else {
                val bytes: ByteArray? = receiptBytes.value
                if (bytes != null) {
                  // Decoding is remembered per byte array. decodeByteArray returns null for data
                  // it cannot decode, and that case shows the "could not open" text.
                  val bitmap: ImageBitmap? = remember(bytes){ BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }
                  if (bitmap != null) {
                    Image(
                          bitmap = bitmap,
                          contentDescription = "اسکرین‌شات رسید",
                          modifier = Modifier.fillMaxWidth()
                        )
                  } else {
                    Text(text = "عکس رسید باز نشد.", style = MaterialTheme.typography.bodyMedium)
                  }
                } else if (payment.receipts.isEmpty()) {
                  Text(
                        text = "رسیدی نفرستاده — نقدی است؛ اگر پول را گرفتی، تایید کن.",
                        style = MaterialTheme.typography.bodyMedium
                      )
                }
              }
              Spacer(modifier = Modifier.height(8.dp))
              // Caps the reason at 300 characters; the reason is shared across cards and
              // openReceipt clears it.
              val onValueChange: (String) -> Unit = remember { { it: String ->
                rejectReason.value = it.take(300)
              } }
              BigTextField(value = rejectReason.value, onValueChange = onValueChange, label = "دلیل رد (فقط وقتی رد می‌کنی)")
              Spacer(modifier = Modifier.height(8.dp))
              // busy disables both decision buttons while a request runs; decidePending also
              // rechecks busy in case of a click made before recomposition.
              BigButton(text = "تایید — فعال کن", onClick = remember(state, payment){ {
                decidePending(state, busy, rejectReason, pendingMessage, selectedPending, receiptBytes, pending, pendingError, payment, true)
              } }, enabled = !busy.value, busy = busy.value)
              Spacer(modifier = Modifier.height(8.dp))
              BigButton(text = "رد کن", onClick = remember(state, payment){ {
                decidePending(state, busy, rejectReason, pendingMessage, selectedPending, receiptBytes, pending, pendingError, payment, false)
              } }, enabled = !busy.value, busy = busy.value)
            }
        }
}
