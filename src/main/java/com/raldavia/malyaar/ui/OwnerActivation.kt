package com.raldavia.malyaar.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.net.MalyaarApi
import com.raldavia.malyaar.net.Pack
import com.raldavia.malyaar.util.DariNumbers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun OwnerActivationScreen(state: AppState) {
    val sub = state.subscription
    // Non-owners get only a notice and a back button; the early return skips all state and network
    // loading below, so nothing is fetched for them.
    if (sub == null || !sub.isOwner()) {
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
    var packs by remember { mutableStateOf<List<Pack>?>(null) }
    var packSource by remember { mutableStateOf<PackSource?>(null) }
    var selectedPackId by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var confirmOut by remember { mutableStateOf<MalyaarApi.ConfirmOut?>(null) }

    // ---- Pending receipts (below activation) ----
    var pending by remember { mutableStateOf<List<MalyaarApi.PendingPayment>?>(null) }
    var pendingError by remember { mutableStateOf<String?>(null) }
    // Receipt viewer state for the payment the owner opened.
    var openedPayment by remember { mutableStateOf<MalyaarApi.PendingPayment?>(null) }
    var receiptBitmap by remember { mutableStateOf<ByteArray?>(null) }
    var receiptLoading by remember { mutableStateOf(false) }
    var rejectionReason by remember { mutableStateOf("") }
    var decideError by remember { mutableStateOf<String?>(null) }

    fun loadPending() {
        state.scope.launch(Dispatchers.IO) {
            // Results are written on Main because they update Compose state.
            when (val r = state.api.adminListPendingPayments()) {
                is ApiResult.Ok -> withContext(Dispatchers.Main) {
                    pending = r.value; pendingError = null
                }
                is ApiResult.Fail -> withContext(Dispatchers.Main) {
                    pendingError = r.message
                }
            }
        }
    }

    // Runs once when the screen enters composition. After that, the list is reloaded only after a
    // successful decision.
    LaunchedEffect(Unit) { loadPending() }

    LaunchedEffect(Unit) {
        loadPacks(state) { list, source ->
            packs = list; packSource = source
        }
    }

    // Activation phone is an Afghan local shopkeeper number (07XXXXXXXX).
    // Validate the full local shape only.
    val digits = phone.filter { it.isDigit() }               // canonical, no separators
    // Requires exactly ten digits starting with 07. The input handler already strips non-digits
    // and caps the length at ten, so this check mainly rejects short input or a wrong prefix.
    val phoneValid = digits.matches(Regex("^07\\d{8}$"))
    val selectedPack = packs?.firstOrNull { it.id == selectedPackId }

    fun confirm() {
        // Guards against a second submission while a request is in flight.
        if (busy) return
        if (!phoneValid) { error = "شماره درست نیست — شمارهٔ موبایل افغانستان را بده (۰۷...، ۱۰ رقم)."; return }
        if (selectedPack == null) { error = "اول پک را انتخاب کن."; return }
        error = null; confirmOut = null
        // The pack id is captured before authentication. Changing the selection during the auth
        // prompt does not change what is sent.
        val packId = selectedPack.id
        // Authenticate before the phone + selected pack is sent for activation.
        state.requestAuth {
            // busy is set only once authentication succeeds. If authentication never calls back,
            // the button stays usable.
            busy = true
            state.scope.launch(Dispatchers.IO) {
                when (val r = state.api.ownerConfirmPayment(digits, packId)) {
                    is ApiResult.Ok -> withContext(Dispatchers.Main) {
                        confirmOut = r.value; busy = false
                    }
                    is ApiResult.Fail -> withContext(Dispatchers.Main) {
                        error = r.message; busy = false
                    }
                }
            }
        }
    }

    fun openReceipt(p: MalyaarApi.PendingPayment) {
        openedPayment = p
        // Clears the previous payment's image, reason and error so the viewer never shows stale
        // data from another payment.
        receiptBitmap = null
        rejectionReason = ""
        decideError = null
        // A payment without receipts opens with no download, and receiptLoading stays false.
        val receipt = p.receipts.firstOrNull() ?: return // early-return guard
        receiptLoading = true
        state.scope.launch(Dispatchers.IO) {
            when (val r = state.api.downloadReceiptImage(p.paymentId, receipt.receiptId)) {
                is ApiResult.Ok -> withContext(Dispatchers.Main) {
                    receiptBitmap = r.value; receiptLoading = false
                }
                is ApiResult.Fail -> withContext(Dispatchers.Main) {
                    receiptLoading = false; decideError = r.message
                }
            }
        }
    }

    fun decide(p: MalyaarApi.PendingPayment, approve: Boolean) {
        if (busy) return
        // The reason is trimmed and captured before authentication. Rejecting needs a non-blank
        // reason; approving ignores it.
        val reason = rejectionReason.trim()
        if (!approve && reason.isEmpty()) {
            decideError = "دلیل رد را بنویس — دکان‌دار آن را می‌بیند."; return
        }
        // Authenticate before the approve/reject action runs against the server.
        state.requestAuth {
            busy = true; decideError = null
            state.scope.launch(Dispatchers.IO) {
                val result = if (approve) state.api.adminApprove(p.paymentId)
                else state.api.adminReject(p.paymentId, reason)
                when (result) {
                    is ApiResult.Ok -> withContext(Dispatchers.Main) {
                        openedPayment = null; receiptBitmap = null; busy = false
                        // Re-fetching the list drops the decided payment, and the viewer is closed
                        // by clearing openedPayment.
                        loadPending()  // decided payment vanishes from "awaiting review"
                    }
                    is ApiResult.Fail -> withContext(Dispatchers.Main) {
                        decideError = result.message; busy = false
                    }
                }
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
        // The inline error stays hidden until something has been typed, so an empty field shows no
        // complaint.
        if (phone.isNotEmpty() && !phoneValid) {
            ErrorNote("شماره درست نیست — شمارهٔ موبایل افغانستان را بده (۰۷...، ۱۰ رقم).")
        }

        Spacer(Modifier.height(16.dp))
        Text("پک", style = MaterialTheme.typography.titleMedium)
        // Live data, or a null source while still loading, shows no notice.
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
            // Only packs whose plan is exactly "simple" or "premium" are listed. Any other plan
            // value is never shown and cannot be selected.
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
            // The enabled flag mirrors confirm()'s checks, and confirm() still repeats them before
            // sending.
            BigButton("فعال کن", onClick = ::confirm, enabled = phoneValid && selectedPack != null)
        }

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
                // Only the first ten characters of planUntil are shown.
                Text("تا: ${DariNumbers.toFa(out.planUntil.take(10))}", style = MaterialTheme.typography.bodyMedium)
            }
        }

        // ---------------- Pending receipts, below activation ----------------
        Spacer(Modifier.height(24.dp))
        Text("رسیدهای در انتظار", style = MaterialTheme.typography.titleLarge)
        Text("رسید را ببین، بعد تایید یا رد کن.", style = MaterialTheme.typography.bodyMedium)
        ErrorNote(pendingError)
        // Shows failures from both the receipt download and approve/reject, since both write
        // decideError.
        decideError?.let {
            Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyLarge)
        }
        val pendingList = pending
        when {
            pendingList == null -> Text("رسیدها بار می‌شوند...", style = MaterialTheme.typography.bodyMedium)
            pendingList.isEmpty() -> Text("رسید در انتظاری نیست.", style = MaterialTheme.typography.bodyMedium)
            else -> for (p in pendingList) {
                // Human labels, not raw server keys.
                val planFa = if (p.plan == "premium") "پریمیوم" else "ساده"
                // Unknown method keys fall back to the raw server value.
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
                    Column(Modifier.padding(14.dp)) {
                        Text(
                            "دکان: ${DariNumbers.toFa(p.shopkeeperPhone.ifEmpty { p.shopkeeperId.ifEmpty { "—" } })}",
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            "${DariNumbers.toFa(planFa)} · ${DariNumbers.toFa(methodFa)}",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // The amount is hidden when zero or negative.
                        if (p.amountAfn > 0) {
                            Text(
                                "مبلغ: ${DariNumbers.toFa(p.amountAfn.toString())} افغانی",
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        if (p.createdAt.isNotEmpty()) {
                            // Only the first ten characters of createdAt are shown.
                            Text("زمان: ${DariNumbers.toFa(p.createdAt.take(10))}", style = MaterialTheme.typography.bodyMedium)
                        }
                        // Payments without a receipt image are approved or rejected straight from
                        // the card. Those with receipts go through openReceipt first.
                        if (p.receipts.isEmpty()) {
                            Text("این پرداخت رسید عکسی ندارد.", style = MaterialTheme.typography.bodyMedium)
                            Spacer(Modifier.height(6.dp))
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Button(onClick = { decide(p, approve = true) },
                                    modifier = Modifier.weight(1f)) { Text("تایید") }
                                TextButton(onClick = { decide(p, approve = false) },
                                    modifier = Modifier.weight(1f)) { Text("رد", color = MaterialTheme.colorScheme.primary) }
                            }
                        } else {
                            Spacer(Modifier.height(10.dp))
                            Button(onClick = { openReceipt(p) }, modifier = Modifier.fillMaxWidth()) {
                                Text("دیدن رسید")
                            }
                        }
                    }
                }
            }
        }
    }

}
