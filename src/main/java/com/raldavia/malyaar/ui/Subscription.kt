package com.raldavia.malyaar.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.raldavia.malyaar.net.MalyaarApi
import com.raldavia.malyaar.net.Pack
import com.raldavia.malyaar.net.fallbackPacks
import com.raldavia.malyaar.net.packsFromJson
import com.raldavia.malyaar.net.packsToJson
import com.raldavia.malyaar.util.DariNumbers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

private const val STATIC_CACHE_TTL_MS = 60 * 60 * 1000L

private fun isCacheFresh(state: AppState, atKey: String): Boolean {
    val atMs = state.db.getSetting(atKey)?.toLongOrNull() ?: return false
    // A missing or unparsable timestamp counts as stale. The TTL is 60 * 60 * 1000 = 3,600,000 ms,
    // so an entry saved 59 minutes ago is served without a network call.
    return System.currentTimeMillis() - atMs < STATIC_CACHE_TTL_MS
}

fun loadPacks(state: AppState, onDone: (List<Pack>, PackSource) -> Unit) {
    // The cache is read before the freshness check so that a stale copy can still be used if the
    // network fails.
    val cached = state.db.getSetting("packs_cache_json")?.let { packsFromJson(it) }
    if (cached != null && isCacheFresh(state, "packs_cache_at")) {
        onDone(cached, PackSource.CACHE); return
    }
    state.scope.launch(Dispatchers.IO) {
        runCatching { MalyaarApi.packs() }
            .onSuccess { fresh ->
                state.db.setSetting("packs_cache_json", packsToJson(fresh))
                // The timestamp is written only after the JSON, so a failure between the two
                // writes leaves the entry stale rather than fresh.
                state.db.setSetting("packs_cache_at", System.currentTimeMillis().toString())
                // The result is delivered through state.scope without the IO dispatcher, so onDone
                // runs off the IO thread and may set UI state.
                state.scope.launch { onDone(fresh, PackSource.LIVE) }
            }
            .onFailure {
                state.scope.launch {
                    // A stale cache is preferred over fallbackPacks; FALLBACK is reported only
                    // when nothing was ever cached.
                    if (cached != null) onDone(cached, PackSource.CACHE)
                    else onDone(fallbackPacks(state.subscription), PackSource.FALLBACK)
                }
            }
    }
}

private fun methodsToJson(m: MalyaarApi.PaymentMethods): String {
    val o = JSONObject()
    o.put("hesabpay_number", m.hesabpayNumber)
    o.put("atomapay_number", m.atomapayNumber)
    o.put("cash_number", m.cashNumber)
    o.put("hesabpay_available", m.hesabpayAvailable)
    o.put("atomapay_available", m.atomapayAvailable)
    return o.toString()
}
/**
 * Malformed JSON gives null, which counts as having no cache. Missing fields default to an empty
 * number or false.
 */
private fun methodsFromJson(text: String): MalyaarApi.PaymentMethods? = try {
    val o = JSONObject(text)
    MalyaarApi.PaymentMethods(
        o.optString("hesabpay_number", ""), o.optString("atomapay_number", ""), o.optString("cash_number", ""),
        o.optBoolean("hesabpay_available", false), o.optBoolean("atomapay_available", false),
    )
} catch (e: Exception) {
    null
}

/**
 * Same flow as loadPacks: a fresh cache returns at once, otherwise the server is asked. On failure
 * the stale cache is used, or else the built-in numbers that the screen also shows before loading.
 */
fun loadMethods(state: AppState, onDone: (MalyaarApi.PaymentMethods) -> Unit) {
    val cached = state.db.getSetting("methods_cache_json")?.let { methodsFromJson(it) }
    if (cached != null && isCacheFresh(state, "methods_cache_at")) { onDone(cached); return }
    state.scope.launch(Dispatchers.IO) {
        runCatching { MalyaarApi.paymentMethods() }
            .onSuccess { fresh ->
                state.db.setSetting("methods_cache_json", methodsToJson(fresh))
                state.db.setSetting("methods_cache_at", System.currentTimeMillis().toString())
                state.scope.launch { onDone(fresh) }
            }
            .onFailure { state.scope.launch { onDone(cached ?: MalyaarApi.PaymentMethods("0700000001", "0700000002", "0700000002", true, true)) } }
    }
}

@Composable
fun PackCard(pack: Pack, selected: Boolean, onSelect: () -> Unit) {
    val price = if (pack.discountPct > 0)
        "${DariNumbers.money(pack.priceAfn)} افغانی — به‌جای ${DariNumbers.money(pack.fullPriceAfn)} (${DariNumbers.toFa(pack.discountPct.toString())}٪ تخفیف)"
    else "${DariNumbers.money(pack.priceAfn)} افغانی"
    // A per-month figure is shown only for packs longer than one month, which also keeps a zero
    // month count out of the division. It is marked ≈ because the division need not come out even.
    val extra = if (pack.months > 1) " — ماهی ≈ ${DariNumbers.money(pack.priceAfn / pack.months)} افغانی" else ""
    // The RadioButton has no click handler of its own; the whole card handles selection.
    SectionCard(title = pack.nameFa, subtitle = price + extra, onClick = onSelect) { RadioButton(selected = selected, onClick = null) }
}

/**
 * Unknown method codes are shown unchanged.
 */
private fun methodFa(method: String): String = when (method) {
    "manual" -> "دستی"
    "hesabpay" -> "HesabPay"
    "cash" -> "نقدی"
    "atomapay" -> "AtomaPay"
    else -> method
}

@Composable
fun SubscriptionScreen(state: AppState) {
    val s = state.subscription
    val context = LocalContext.current
    var err by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var packs by remember { mutableStateOf<List<Pack>?>(null) }
    var packSource by remember { mutableStateOf<PackSource?>(null) }
    var selectedPackId by remember { mutableStateOf<String?>(null) }
    var methods by remember { mutableStateOf<MalyaarApi.PaymentMethods?>(null) }
    var myPayments by remember { mutableStateOf<List<MalyaarApi.MyPayment>?>(null) }
    var receipts by remember { mutableStateOf<List<MalyaarApi.PaymentReceipt>?>(null) }
    var selectedPayment by remember { mutableStateOf<MalyaarApi.MyPayment?>(null) }
    var refText by remember { mutableStateOf("") }
    var amountText by remember { mutableStateOf("") }
    var pickedImage by remember { mutableStateOf<PickedImage?>(null) }

    val planName = if (s?.plan == "premium") "پریمیوم" else "ساده"
    // 99 is used only when there is no subscription.
    val priceAfn = s?.priceAfn ?: 99
    val trialDaysLeft = state.trialDaysLeft

    // Reloads the user's payments and receipts in the background.
    fun refreshLists() {
        state.scope.launch(Dispatchers.IO) {
            runCatching { MalyaarApi.myPayments() }.onSuccess { ms ->
                myPayments = ms
                state.scope.launch {
                    // Every refresh reselects the first pending payment, replacing any payment the
                    // user picked, so the receipt form follows the oldest pending one.
                    ms.firstOrNull { it.status == "pending" }?.let { selectedPayment = it }
                }
            }
            runCatching { MalyaarApi.listPaymentReceipts() }.onSuccess { rs ->
                receipts = rs
            }
        }
    }

    // Runs once when the screen enters composition. Methods and lists load alongside the pack
    // loading below.
    LaunchedEffect(Unit) {
        loadMethods(state) { methods = it }
        refreshLists()
    }

    // Built-in numbers are shown until the payment methods have loaded.
    val hesabpayNumber = methods?.hesabpayNumber ?: "0700000001"
    val atomapayNumber = methods?.atomapayNumber ?: "0700000002"
    val cashNumber = methods?.cashNumber ?: "0700000002"

    LaunchedEffect(Unit) {
        loadPacks(state) { list, source -> packs = list; packSource = source }
    }
    // Reruns when packs arrive or the plan changes.
    LaunchedEffect(packs, s?.plan) {
        // A default is chosen only while nothing is selected, so the user's choice survives a pack
        // reload; if no pack matches the current plan, the selection stays null.
        if (selectedPackId == null) {
            selectedPackId = packs?.firstOrNull { it.plan == s?.plan }?.id
        }
    }

    val selectedPack = packs?.firstOrNull { it.id == selectedPackId }
    // With no pack selected, the buttons show the subscription price. createPayment still refuses
    // to start without a pack.
    val chosenPrice = selectedPack?.priceAfn ?: priceAfn
    val chosenNameFa = selectedPack?.nameFa ?: planName

    // Starts a payment for the selected pack with the given method.
    fun createPayment(method: String) {
        // Guards against a second tap while a request is in flight.
        if (busy) return
        val pack = selectedPack ?: run { err = "اول پک را انتخاب کن."; return }
        busy = true; err = null
        state.scope.launch(Dispatchers.IO) {
            runCatching { MalyaarApi.createPayment(pack.id, state.subscription?.installId ?: "", method) }
                .onSuccess { pay ->
                    state.scope.launch {
                        selectedPayment = pay
                        // Clears receipt inputs left from an earlier payment so they don't go with
                        // the new one.
                        pickedImage = null; refText = ""; amountText = ""
                        // The new payment is added locally instead of reloading the list.
                        myPayments = (myPayments ?: emptyList()) + pay
                        busy = false
                    }
                }
                .onFailure { state.scope.launch { err = "مشکلی پیش آمد: ${it.message ?: "ساخت پرداخت ممکن نشد"}"; busy = false } }
        }
    }

    // Sends the picked receipt image (not needed for cash) with the reference and amount.
    fun uploadReceipt() {
        if (busy) return
        val pay = selectedPayment ?: return
        val chosen = pickedImage
        // A cash payment needs no screenshot; every other method does.
        if (pay.method != "cash" && chosen == null) { err = "اول اسکرین‌شات رسید را انتخاب کن."; return }
        busy = true; err = null
        // The inputs are read here, before the launch, so edits made during the request don't
        // change what is sent.
        val ref = refText.trim()
        // Only digits are kept, so "1,500 AFN" becomes 1500; an empty or overlong result becomes
        // 0.
        val amount = amountText.filter(Char::isDigit)
        state.scope.launch(Dispatchers.IO) {
            runCatching {
                // The image upload runs before the reference is submitted; if it throws, the
                // reference and amount are never sent and the fields are kept for a retry.
                chosen?.let { MalyaarApi.uploadPaymentReceipt(pay.id, bytes = it.bytes, filename = it.filename, contentType = it.contentType) }
                MalyaarApi.submitPaymentRef(pay.id, ref, amount.toIntOrNull() ?: 0)
            }.onSuccess {
                state.scope.launch {
                    // busy is cleared before the reload, and the lists are reloaded so the new
                    // receipt and the payment's status show up.
                    pickedImage = null; refText = ""; amountText = ""
                    busy = false
                    refreshLists()
                }
            }.onFailure {
                state.scope.launch { err = "مشکلی پیش آمد: ${it.message ?: "فرستادن رسید ممکن نشد"}"; busy = false }
            }
        }
    }

    // One picker for every gateway — the same file goes in the same slot,
    // regardless of which method (HesabPay / AtomaPay / Cash…) it's for.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        try {
            // A missing MIME type is treated as JPEG.
            val type = context.contentResolver.getType(uri) ?: "image/jpeg"
            if (type != "image/jpeg" && type != "image/png" && type != "image/webp") {
                err = "رسید باید عکس باشد — jpg، png یا webp."; return@rememberLauncherForActivityResult
            }
            // A stream that cannot be opened ends the pick quietly, without an error message.
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: return@rememberLauncherForActivityResult
            // The limit is 5 * 1024 * 1024 = 5,242,880 bytes. It is checked only after the whole
            // file has been read.
            if (bytes.size > 5 * 1024 * 1024) { err = "عکس رسید بزرگ‌تر از ۵ مگابایت است."; return@rememberLauncherForActivityResult }
            // The extension is derived from the accepted type and never from the original file
            // name.
            val ext = if (type == "image/png") "png" else if (type == "image/webp") "webp" else "jpg"
            pickedImage = PickedImage(bytes, "receipt.$ext", type)
            err = null
        } catch (e: Exception) {
            err = "عکس باز نشد — دوباره بگو."
        }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    ) {
        TopBar("اشتراک و پرداخت", onBack = { state.back() })

        // Current trial/subscription status, above the packs/payment flow.
        GroupCard {
            Text(planName, style = MaterialTheme.typography.titleLarge)
            Text("${DariNumbers.money(priceAfn)} افغانی", style = MaterialTheme.typography.bodyLarge)
            trialDaysLeft?.let { Text(DariNumbers.toFa(it.toString()), style = MaterialTheme.typography.bodyMedium) }
        }
        Spacer(Modifier.height(16.dp))
        Text("پک‌ها", style = MaterialTheme.typography.titleLarge)
        Text("پک را انتخاب کن.", style = MaterialTheme.typography.bodyLarge)

        // LIVE and null show no notice; only cached or built-in prices are flagged as offline.
        when (packSource) {
            PackSource.CACHE ->
                Text("انترنت نیست — قیمت‌های آخرین بار نشان داده می‌شود.", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
            PackSource.FALLBACK ->
                Text("انترنت نیست — قیمت‌های پیش‌فرض نشان داده می‌شود؛ وقتی وصل شدی تازه می‌شود.", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
            else -> Unit
        }

        if (packs == null) {
            Text("پک‌ها بار می‌شوند...", style = MaterialTheme.typography.bodyMedium)
        } else {
            Text("ساده", style = MaterialTheme.typography.titleMedium)
            // packs was checked non-null just above. The !! is needed because a delegated state
            // var can't be smart-cast. Packs whose plan is neither "simple" nor "premium" are
            // never listed.
            packs!!.filter { it.plan == "simple" }.forEach { p ->
                PackCard(p, p.id == selectedPackId) { selectedPackId = p.id }
            }
            Spacer(Modifier.height(8.dp))
            Text("پریمیوم", style = MaterialTheme.typography.titleMedium)
            Text(
                "۲ دکان، ۱۰ دستگاه، مغز ۲٬۰۰۰ جواب، گزارش ۱ ساله + خروجی، زکات، ماشین‌حساب دقیق.",
                style = MaterialTheme.typography.bodyMedium,
            )
            packs!!.filter { it.plan == "premium" }.forEach { p ->
                PackCard(p, p.id == selectedPackId) { selectedPackId = p.id }
            }
            selectedPack?.let { p ->
                Text(
                    "پک انتخاب‌شده: ${p.nameFa} — ${DariNumbers.money(p.priceAfn)} افغانی",
                    color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // ===== Payment (below packs; follows the selected pack) =====
        Spacer(Modifier.height(16.dp))
        Text("پول را بفرستید، اسکرین‌شات رسید را بفرستید، تا ۲۴ ساعت صبر کنید تا تایید شود.", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        err?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyLarge) }
        // Every payment button also stays disabled while busy.
        if (busy) CircularProgressIndicator()

        // One card per gateway; each starts a payment for the selected pack.
        Card(
            Modifier.padding(vertical = 6.dp),
            shape = MalyaarCardShape,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            Column(Modifier.padding(16.dp)) {
                Text(methodFa("hesabpay"), style = MaterialTheme.typography.titleMedium)
                Text(hesabpayNumber, style = MaterialTheme.typography.bodyLarge)
                // Payment buttons stay disabled until packs have loaded, whatever their source.
                Button(onClick = { createPayment("hesabpay") }, enabled = !busy && packs != null) {
                    Text("${DariNumbers.money(chosenPrice)} افغانی")
                }
            }
        }

        Card(
            Modifier.padding(vertical = 6.dp),
            shape = MalyaarCardShape,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            Column(Modifier.padding(16.dp)) {
                Text(methodFa("atomapay"), style = MaterialTheme.typography.titleMedium)
                Text(atomapayNumber, style = MaterialTheme.typography.bodyLarge)
                Button(onClick = { createPayment("atomapay") }, enabled = !busy && packs != null) {
                    Text("${DariNumbers.money(chosenPrice)} افغانی")
                }
            }
        }

        Card(
            Modifier.padding(vertical = 6.dp),
            shape = MalyaarCardShape,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            Column(Modifier.padding(16.dp)) {
                Text(methodFa("manual"), style = MaterialTheme.typography.titleMedium)
                Button(onClick = { createPayment("manual") }, enabled = !busy && packs != null) {
                    Text("${DariNumbers.money(chosenPrice)} افغانی")
                }
            }
        }

        Card(
            Modifier.padding(vertical = 6.dp),
            shape = MalyaarCardShape,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            Column(Modifier.padding(16.dp)) {
                Text(methodFa("cash"), style = MaterialTheme.typography.titleMedium)
                Text(cashNumber, style = MaterialTheme.typography.bodyLarge)
                Button(onClick = { createPayment("cash") }, enabled = !busy && packs != null) {
                    Text("${DariNumbers.money(chosenPrice)} افغانی")
                }
            }
        }
        // ===== 4. submit a receipt for the picked payment =====
        err?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyLarge) }
        if (packs == null) Text("پک‌ها در حال بار شدن‌اند…", style = MaterialTheme.typography.bodyMedium)
        // The receipt form appears only once a payment is selected: one just created, the first
        // pending one after a refresh, or one tapped below.
        selectedPayment?.let { currentPayment ->
            Spacer(Modifier.height(16.dp))
            Text("فرستادن رسید", style = MaterialTheme.typography.titleLarge)
            GroupCard {
                Text(
                    "$chosenNameFa — ${DariNumbers.money(currentPayment.amountAfn)} افغانی — ${methodFa(currentPayment.method)}",
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Cash payments get no image picker, matching the check in uploadReceipt.
                if (currentPayment.method != "cash") {
                    Button(onClick = { picker.launch("image/*") }, enabled = !busy) {
                        Text(pickedImage?.filename ?: "اسکرین‌شات رسید")
                    }
                }
                OutlinedTextField(value = refText, onValueChange = { refText = it }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = amountText, onValueChange = { amountText = it }, modifier = Modifier.fillMaxWidth())
                Button(onClick = { uploadReceipt() }, enabled = !busy) {
                    Text("فرستادن رسید")
                }
            }
        }

        // ===== 5. existing receipts — always shown, whatever state it's in =====
        Spacer(Modifier.height(16.dp))
        Text("رسیدهای من", style = MaterialTheme.typography.titleLarge)
        when {
            receipts == null -> Text("رسیدها بار می‌شوند...", style = MaterialTheme.typography.bodyMedium)
            // An empty list shows a message of its own, kept apart from the loading state.
            receipts!!.isEmpty() -> Text("هنوز رسیدی نفرستاده‌ای.", style = MaterialTheme.typography.bodyMedium)
            else -> receipts!!.forEach { rc ->
                Card(
                    Modifier.padding(vertical = 4.dp).fillMaxWidth(),
                    shape = MalyaarCardShape,
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Text(rc.filename, style = MaterialTheme.typography.titleMedium)
                        Text(rc.status, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
        // Only pending payments are listed. Tapping one makes it the target of the receipt form
        // above.
        val pendingPayments = myPayments?.filter { it.status == "pending" }
        if (!pendingPayments.isNullOrEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text("پرداخت‌های در انتظار", style = MaterialTheme.typography.titleMedium)
            pendingPayments.forEach { p ->
                SectionCard(
                    title = "${DariNumbers.money(p.amountAfn)} افغانی — ${methodFa(p.method)}",
                    subtitle = if (p.hasReceipt) "رسید فرستاده شده — در انتظار تایید" else "رسید نفرستاده‌ای — بفرست",
                    onClick = { selectedPayment = p },
                )
            }
        }

        Spacer(Modifier.height(12.dp))
        Text(
            "روشن‌شدن اپ به کلید HesabPay بند نیست — AtomaPay + دستی + نقدی پرداخت را پوشش می‌دهند.",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
