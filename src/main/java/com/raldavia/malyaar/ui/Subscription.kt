/*
 * Runs the subscription and payment screen: it shows the current plan, lists packs, starts a
 * payment with one of four methods and uploads a receipt for it. Packs and payment numbers come
 * from the settings table when they were saved under an hour ago; otherwise they are fetched on an
 * IO coroutine, saved, and handed back on the main thread, with a stale copy or built-in values
 * used when the request fails. SubscriptionScreen owns every MutableState holder and passes the
 * same holders to the card contents and to the top-level createPayment and uploadReceipt helpers,
 * which write to them from coroutines. Each helper sets busy before it launches and clears it on
 * Main, then calls refreshLists, which reloads payments and receipts and keeps activePayment on a
 * pending payment. A receipt can only be sent once activePayment holds a payment, either a new one
 * or one tapped in the pending list.
 */
package com.raldavia.malyaar.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.raldavia.malyaar.data.SubscriptionInfo
import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.net.FALLBACK_PACKS
import com.raldavia.malyaar.net.MalyaarApi
import com.raldavia.malyaar.net.Pack
import com.raldavia.malyaar.net.packsFromJson
import com.raldavia.malyaar.net.packsToJson
import com.raldavia.malyaar.util.DariNumbers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * One hour in milliseconds (60 × 60 × 1000 = 3,600,000); both the packs cache and the payment
 * methods cache use it.
 */
private const val STATIC_CACHE_TTL_MS = 60 * 60 * 1000L

/**
 * Reads the save time stored under atKey and reports whether it is under an hour old. A missing or
 * non-numeric value counts as stale. Example: saved at 1,000 and now 3,600,999 gives 3,599,999, so
 * the cache is fresh; at 3,601,000 it is stale. A save time later than the current clock gives a
 * negative difference, which also counts as fresh.
 */
private fun isCacheFresh(state: AppState, atKey: String): Boolean {
    // The timestamp is stored as a decimal string of epoch milliseconds, which fetchPacks and
    // loadMethods write.
    val atMs = state.db.getSetting(atKey)?.toLongOrNull() ?: return false
    return System.currentTimeMillis() - atMs < STATIC_CACHE_TTL_MS
}

/**
 * A fresh cache calls onDone at once, on the caller's thread, with CACHE. If there is no parsable
 * cache or it is stale, the network fetch runs on state.scope, and any stale copy is kept as the
 * fallback for a failed request.
 */
fun loadPacks(state: AppState, onDone: (List<Pack>, PackSource) -> Unit) {
    // Parsing happens before the freshness check, so a fresh timestamp paired with JSON that does
    // not parse still leads to a fetch.
    val cached = state.db.getSetting("packs_cache_json")?.let { packsFromJson(it) }
    if (cached != null && isCacheFresh(state, "packs_cache_at")) {
        onDone(cached, PackSource.CACHE); return
    }
    state.scope.launch(Dispatchers.IO) {
        fetchPacks(state, onDone, cached)
    }
}

/**
 * On success it saves the pack JSON and then its timestamp, and delivers the list as LIVE. On
 * failure it delivers the stale cache or the built-in packs, so onDone gets a list in both cases.
 */
private  suspend fun fetchPacks(
    state: AppState,
    onDone: (List<Pack>, PackSource) -> Unit,
    cached: List<Pack>?
) {
    when (val packs = state.api.getPacks()) {
        is ApiResult.Ok -> {
            // The JSON is written before the timestamp. A fresh timestamp is therefore only stored
            // after JSON has been saved alongside it.
            state.db.setSetting("packs_cache_json", packsToJson(packs.value))
            state.db.setSetting("packs_cache_at", System.currentTimeMillis().toString())
            withContext(Dispatchers.Main) { deliverLivePacks(onDone, packs) }
        }

        is ApiResult.Fail -> withContext(Dispatchers.Main) { deliverCachedPacks(cached, onDone) }
    }
}

/**
 * Callers must pass an ApiResult.Ok, because the cast below fails for any other result. It
 * switches to Main itself, so it can be called from any dispatcher.
 */
internal suspend fun deliverLivePacks(
    onDone: (List<Pack>, PackSource) -> Unit,
    r: ApiResult<List<Pack>>
) {
    withContext(Dispatchers.Main) {
        onDone(
            (r as ApiResult.Ok).value,
            PackSource.LIVE
        )
    }
}

/**
 * A stale cache is still reported as CACHE. Only when nothing was cached does it fall back to
 * FALLBACK_PACKS with FALLBACK, which makes the screen show its "default prices" notice.
 */
internal suspend fun deliverCachedPacks(
    cached: List<Pack>?,
    onDone: (List<Pack>, PackSource) -> Unit
) {
    withContext(Dispatchers.Main) {
        if (cached != null) onDone(cached, PackSource.CACHE)
        else onDone(FALLBACK_PACKS, PackSource.FALLBACK)
    }
}

/**
 * Saves payment methods under snake_case keys. The key names must match those read back in
 * methodsFromJson, or the cached values fall back to their defaults.
 */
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
 * Missing keys become empty strings or false. JSON that does not parse gives null, which
 * loadMethods treats the same as having no cache.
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
 * A fresh cache is delivered synchronously. Otherwise the fetch runs on state.scope with a
 * fallback: the stale cache if one parsed, else the PaymentContacts numbers with both HesabPay and
 * AtomaPay marked available.
 */
fun loadMethods(state: AppState, onDone: (MalyaarApi.PaymentMethods) -> Unit) {
    val cached = state.db.getSetting("methods_cache_json")?.let { methodsFromJson(it) }
    if (cached != null && isCacheFresh(state, "methods_cache_at")) { onDone(cached); return }
    state.scope.launch(Dispatchers.IO) {
        // The positional arguments follow PaymentMethods' order as used in methodsFromJson: three
        // numbers, then the two availability flags.
        loadMethods(state, onDone, cached ?: MalyaarApi.PaymentMethods(PaymentContacts.HESABPAY_NUMBER_FALLBACK, PaymentContacts.ATOMAPAY_NUMBER_FALLBACK, PaymentContacts.OWNER_PHONE_DISPLAY, true, true))
    }
}

/**
 * Suspend overload that does the network part. Success saves the methods and timestamp and
 * delivers the server values; failure delivers the fallback it was given. Either way onDone runs
 * on Main.
 */
suspend fun loadMethods(
    state: AppState,
    onDone: (MalyaarApi.PaymentMethods) -> Unit,
    cached: MalyaarApi.PaymentMethods
) {
    val r = state.api.subscriptionMethods()
    when (r) {
        is ApiResult.Ok -> {
            state.db.setSetting("methods_cache_json", methodsToJson(r.value))
            state.db.setSetting("methods_cache_at", System.currentTimeMillis().toString())
            withContext(Dispatchers.Main) { onDone(r.value) }
        }
        is ApiResult.Fail -> withContext(Dispatchers.Main) { onDone(cached) }
    }
}

/**
 * Shows a pack as a selectable card. With discountPct above zero the subtitle shows the sale
 * price, the full price and the percentage. Packs longer than one month add an approximate monthly
 * price. For example, priceAfn 1000 with months 3 gives 333, because the integer division drops
 * the remainder.
 */
@Composable
fun PackCard(pack: Pack, selected: Boolean, onSelect: () -> Unit) {
    val price = if (pack.discountPct > 0)
        "${DariNumbers.money(pack.priceAfn)} افغانی — به‌جای ${DariNumbers.money(pack.fullPriceAfn)} (${DariNumbers.toFa(pack.discountPct.toString())}٪ تخفیف)"
    else "${DariNumbers.money(pack.priceAfn)} افغانی"
    val extra = if (pack.months > 1) " — ماهی ≈ ${DariNumbers.money(pack.priceAfn / pack.months)} افغانی" else ""
    // The RadioButton has no click handler of its own, so tapping anywhere on the card selects the
    // pack through onSelect.
    SectionCard(title = pack.nameFa, subtitle = price + extra, onClick = onSelect) { RadioButton(selected = selected, onClick = null) }
}

/**
 * Maps the API method codes to display labels. Any unknown code is shown exactly as received.
 */
private fun methodFa(method: String): String = when (method) {
    "manual" -> "دستی"
    "hesabpay" -> "HesabPay"
    "cash" -> "نقدی"
    "atomapay" -> "AtomaPay"
    else -> method
}

/**
 * Receipt image read by the picker: the raw bytes, the upload file name ("receipt." plus an
 * extension taken from the type) and the MIME type. It stays in screen state until an upload or a
 * new payment clears it.
 */
internal data class PickedImage(
    val bytes: ByteArray,
    val fileName: String,
    val mime: String,
)

/**
 * The screen entry point. It wires the state holders, loaders, pickers and cards together and lays
 * them out from top to bottom.
 */
@Composable
fun SubscriptionScreen(state: AppState) {
    val s = state.subscription
    val context = LocalContext.current
    /**
     * Each piece of shared state is a MutableState object kept beside its delegated var. The
     * object is what gets passed to the helpers that write it from coroutines; the var is for
     * reads and writes inside this composable.
     */
    val message = remember { mutableStateOf<String?>(null) }
    var err by message
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val packsState = remember { mutableStateOf<List<Pack>?>(null) }
    var packs by packsState
    var packSource by remember { mutableStateOf<PackSource?>(null) }
    var selectedPackId by remember { mutableStateOf<String?>(null) }
    var methods by remember { mutableStateOf<MalyaarApi.PaymentMethods?>(null) }
    val myPaymentsState = remember { mutableStateOf<List<MalyaarApi.MyPayment>?>(null) }
    val myPayments by myPaymentsState
    val receiptsState = remember { mutableStateOf<List<MalyaarApi.PaymentReceipt>?>(null) }
    val receipts by receiptsState
    val activePayment = remember { mutableStateOf<MalyaarApi.MyPayment?>(null) }
    var selectedPayment by activePayment
    val reference = remember { mutableStateOf("") }
    var refText by reference
    val senderNumber = remember { mutableStateOf("") }
    var senderText by senderNumber
    val picked = remember { mutableStateOf<PickedImage?>(null) }
    var pickedImage by picked

    /**
     * Any plan other than "premium", including no subscription info at all, is labelled as the
     * simple plan.
     */
    val planName = if (s?.plan == "premium") "پریمیوم" else "ساده"
    /**
     * With no subscription info the displayed monthly price defaults to 99. This value is also the
     * payment price while no pack is selected.
     */
    val priceAfn = s?.priceAfn ?: 99
    val trialDaysLeft = state.trialDaysLeft

    /**
     * Runs once when the screen enters composition. refreshLists is launched in this effect's
     * scope, so the list load is cancelled if the screen leaves first.
     */
    LaunchedEffect(Unit) {
        loadMethods(state) { methods = it }
        refreshLists(state, myPaymentsState, activePayment, receiptsState)
    }

    // Built-in numbers are shown until the payment methods have loaded.
    val hesabpayNumber = methods?.hesabpayNumber ?: PaymentContacts.HESABPAY_NUMBER_FALLBACK
    val atomapayNumber = methods?.atomapayNumber ?: PaymentContacts.ATOMAPAY_NUMBER_FALLBACK
    val cashNumber = methods?.cashNumber ?: PaymentContacts.OWNER_PHONE_DISPLAY

    /**
     * Packs load in their own effect, so their delivery does not depend on the methods request.
     */
    LaunchedEffect(Unit) {
        loadPacks(state) { list, source -> packs = list; packSource = source }
    }
    /**
     * Re-runs when packs arrive or the plan changes. It only fills an empty selection, so a pack
     * the user tapped is never replaced. If no pack matches the plan the selection stays null, and
     * the next change tries again.
     */
    LaunchedEffect(packs, s?.plan) {
        if (selectedPackId == null) {
            selectedPackId = packs?.firstOrNull { it.plan == s?.plan }?.id
        }
    }

    /**
     * The selection can point at an id that is not in the current list. In that case selectedPack
     * is null and the price and name fall back to the subscription's values.
     */
    val selectedPack = packs?.firstOrNull { it.id == selectedPackId }
    val chosenPrice = selectedPack?.priceAfn ?: priceAfn
    val chosenNameFa = selectedPack?.nameFa ?: planName

    // Starts a payment for the selected pack with the given method.
    fun createPayment(method: String) =
        createPayment(selectedPack, state, busyState, message, activePayment, picked, reference, senderNumber, myPaymentsState, receiptsState, method)

    // Sends the picked receipt image (not needed for cash) with the reference and sender number.
    fun uploadReceipt() {
        // Guards against a second tap while a request is in flight. busy is cleared only on Main
        // after the upload returns.
        if (busy) return
        // Without an active payment there is nothing to attach the receipt to, so the tap does
        // nothing.
        val pay = selectedPayment ?: return
        val chosen = pickedImage
        // Only cash payments may be sent without an image. Every other method needs a picked
        // screenshot first.
        if (pay.method != "cash" && chosen == null) { err = "اول اسکرین‌شات رسید را انتخاب کن."; return }
        busy = true; err = null
        // The text fields are trimmed and read here on the main thread, so the coroutine uploads
        // the values as they were at the moment of the tap.
        val ref = refText.trim()
        val sender = senderText.trim()
        state.scope.launch(Dispatchers.IO) {
            uploadReceipt(state, pay, chosen, ref, sender, busyState, message, picked, reference, senderNumber, myPaymentsState, activePayment, receiptsState)
        }
    }

    // One picker for every gateway — the same file goes in the same slot,
    // regardless of which method (HesabPay / AtomaPay / Cash…) it's for.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // The callback returns early when the user cancels, since the URI is null then.
        try {
            val type = context.contentResolver.getType(uri) ?: "image/jpeg"
            if (type != "image/jpeg" && type != "image/png" && type != "image/webp") {
                err = "رسید باید عکس باشد — jpg، png یا webp."; return@rememberLauncherForActivityResult
            }
            // If the stream cannot be opened, the pick is dropped silently and the previous image,
            // if any, is kept.
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: return@rememberLauncherForActivityResult
            // The whole file is read first and then rejected when it exceeds
            // PaymentContacts.RECEIPT_MAX_BYTES; the message shows a fixed 5 MB.
            if (bytes.size > PaymentContacts.RECEIPT_MAX_BYTES) { err = "عکس رسید بزرگ‌تر از ۵ مگابایت است."; return@rememberLauncherForActivityResult }
            // image/png gives "png" and image/webp gives "webp". JPEG, and a type that defaulted
            // to JPEG above, gives "jpg".
            val ext = if (type == "image/png") "png" else if (type == "image/webp") "webp" else "jpg"
            pickedImage = PickedImage(bytes, "receipt.$ext", type)
            err = null
        } catch (e: Exception) {
            // Any failure while resolving or reading the file shows a retry message. pickedImage
            // is left unchanged.
            err = "عکس باز نشد — دوباره بگو."
        }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    ) {
        // The back arrow calls state.back().
        TopBar("اشتراک و پرداخت", onBack = { state.back() })

        // Current trial/subscription status, above the packs/payment flow.
        GroupCard { SubscriptionInfoContent(planName, priceAfn, s, trialDaysLeft, state) }
        Spacer(Modifier.height(16.dp))
        Text("پک‌ها", style = MaterialTheme.typography.titleLarge)
        Text("پک را انتخاب کن.", style = MaterialTheme.typography.bodyLarge)

        // Only cached or built-in prices get a notice. LIVE packs, and the time before any pack
        // result arrives, show nothing here.
        when (packSource) {
            PackSource.CACHE ->
                Text("انترنت نیست — قیمت‌های آخرین بار نشان داده می‌شود.", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
            PackSource.FALLBACK ->
                Text("انترنت نیست — قیمت‌های پیش‌فرض نشان داده می‌شود؛ وقتی وصل شدی تازه می‌شود.", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
            else -> Unit
        }

        // Until loadPacks delivers, a loading line takes the place of the pack lists.
        if (packs == null) {
            Text("پک‌ها بار می‌شوند...", style = MaterialTheme.typography.bodyMedium)
        } else {
            Text("ساده", style = MaterialTheme.typography.titleMedium)
            // Packs are grouped by plan. A pack whose plan is neither "simple" nor "premium" is
            // not displayed.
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
            // The summary line appears only when the selected id matches a loaded pack.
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
        // The same message is shown again just above the receipt form, so it is visible near
        // whichever part the user is working in.
        err?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyLarge) }
        // The spinner follows busy, which both createPayment and uploadReceipt set.
        if (busy) CircularProgressIndicator()

        // One card per gateway; each starts a payment for the selected pack.
        Card(
            Modifier.padding(vertical = 6.dp),
            shape = MalyaarCardShape,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            // The HesabPay card gets the same state holders as the other cards, so a payment
            // started there updates the shared form and lists.
            SubscriptionPaymentContent(hesabpayNumber, chosenPrice, selectedPack, state, busyState, message, activePayment, picked, reference, senderNumber, myPaymentsState, receiptsState, packsState)
        }
        // AtomaPay has no content piece of its own; its card follows the HesabPay one.
        @Composable
        fun GatewayCard(title: String, gateway: String, number: String, method: String) = Card(
            Modifier.padding(vertical = 6.dp),
            shape = MalyaarCardShape,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            // Local card layout that shows a gateway number and a button creating a payment with
            // the given method code. Only AtomaPay uses it.
            Column(Modifier.padding(16.dp)) {
                Text(title, style = MaterialTheme.typography.titleLarge)
                Text("شمارهٔ دریافت $gateway: $number", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.headlineMedium)
                Text("پول را به این شماره بفرست، بعد اسکرین‌شات رسید را پایین بفرست.", style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(8.dp))
                BigButton(
                    text = "ثبت پرداخت $gateway — ${DariNumbers.money(chosenPrice)} افغانی",
                    onClick = { createPayment(method) },
                    enabled = !busy && packs != null,
                    busy = busy,
                )
            }
        }
        // The "2)" label fits between HesabPay "1)" above and the manual "3)" and cash "4)" cards
        // below.
        GatewayCard("۲) AtomaPay", "AtomaPay", atomapayNumber, "atomapay")

        Card(
            Modifier.padding(vertical = 6.dp),
            shape = MalyaarCardShape,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            // ManualPaymentContent is a class whose invoke takes the card's ColumnScope. It is
            // built with the current values and invoked at once with this card's scope.
            ManualPaymentContent(chosenPrice, selectedPack, state, busyState, message, activePayment, picked, reference, senderNumber, myPaymentsState, receiptsState, packsState)(this)
        }

        // The cash card alone uses primaryContainer, so it stands apart from the other gateways.
        Card(
            Modifier.padding(vertical = 6.dp),
            shape = MalyaarCardShape,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            // The cash card also gets the Context, which it needs to open the dialer.
            CashPaymentContent(cashNumber, chosenPrice, selectedPack, state, context, busyState, message, activePayment, picked, reference, senderNumber, myPaymentsState, receiptsState, packsState)(this)
        }
        // ===== Submit a receipt for the picked payment =====
        err?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyLarge) }
        // A second loading hint near the bottom. The payment buttons stay disabled until packs are
        // loaded.
        if (packs == null) Text("پک‌ها در حال بار شدن‌اند…", style = MaterialTheme.typography.bodyMedium)
        // The receipt form exists only while a payment is active. It is set by createPayment, by
        // loadLists choosing a pending payment, or by a tap in the pending list.
        selectedPayment?.let { currentPayment ->
            Spacer(Modifier.height(16.dp))
            Text("فرستادن رسید", style = MaterialTheme.typography.titleLarge)
            GroupCard {
                // The pack name comes from the current pack selection, while the amount and method
                // come from the active payment itself.
                Text(
                    "$chosenNameFa — ${DariNumbers.money(currentPayment.amountAfn)} افغانی — ${methodFa(currentPayment.method)}",
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Cash payments need no image, so the picker button is hidden for them.
                if (currentPayment.method != "cash") {
                    Button(onClick = { picker.launch("image/*") }, enabled = !busy) {
                        Text(pickedImage?.fileName ?: "اسکرین‌شات رسید")
                    }
                }
                // The reference and sender fields are held in screen state, which is why they
                // survive recomposition. Both are cleared after a successful create or upload.
                OutlinedTextField(value = refText, onValueChange = { refText = it }, label = { Text("شمارهٔ رسید") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = senderText, onValueChange = { senderText = it }, label = { Text("شمارهٔ فرستنده") }, modifier = Modifier.fillMaxWidth())
                Button(onClick = { uploadReceipt() }, enabled = !busy) {
                    Text("فرستادن رسید")
                }
            }
        }

        // ===== Existing receipts — always shown, whatever state it's in =====
        Spacer(Modifier.height(16.dp))
        Text("رسیدهای من", style = MaterialTheme.typography.titleLarge)
        // Three cases: null means the list has not loaded yet, an empty list means no receipts
        // have been sent, and otherwise each receipt shows its filename and raw status.
        when {
            receipts == null -> Text("رسیدها بار می‌شوند...", style = MaterialTheme.typography.bodyMedium)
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
        // Only payments whose status is exactly "pending" are listed. Tapping one makes it the
        // active payment, so the receipt form above targets it.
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
        // Closing note on how the four payment methods relate.
        Text(
            "روشن‌شدن اپ به کلید HesabPay بند نیست — AtomaPay + دستی + نقدی پرداخت را پوشش می‌دهند.",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Fills the status card. The plan line always appears. The bundle line, the trial line and the
 * usage and limits lines each appear only when their data allows.
 */
@Composable
internal fun ColumnScope.SubscriptionInfoContent(
    planName: String,
    price: Int,
    sub: SubscriptionInfo?,
    daysLeft: Int?,
    state: AppState
) {
    // The price passed in is a monthly figure. It is converted to Long for DariNumbers.money.
    Text("پلن تو: ${planName} — ${DariNumbers.money(price.toLong())} افغانی در ماه", style = MaterialTheme.typography.titleLarge)
    // The free-bundle line appears only when a bundle is active and the plan is not premium. When
    // bundleUntil is not blank, its first ten characters are shown as the end point.
    if (sub != null && sub.bundleActive && sub.plan != "premium") {
        GroupDivider()
        Text(
            if (sub.bundleUntil.isNotBlank()) "بستهٔ شاپ‌یار — ساده رایگان تا ${DariNumbers.toFa(sub.bundleUntil.take(10))}"
            else "بستهٔ شاپ‌یار — ساده رایگان فعال است",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyLarge
        )
    }
    // A null value, or one above 366, hides the trial line. For example, 14 shows "14 days left"
    // while 400 shows nothing.
    if (daysLeft != null && daysLeft <= 366) {
        GroupDivider()
        Text("آزمایشی رایگان: $daysLeft روز مانده.", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyLarge)
    }
    // Brain usage and device and shop limits appear only when subscription info exists. Usage
    // comes from state.brain while the cap comes from the subscription.
    if (sub != null) {
        GroupDivider()
        Text(
            "مغز: ${DariNumbers.toFa(state.brain.onlineUsedThisMonth.toString())} از ${DariNumbers.toFa(sub.brainCap.toString())} جواب این ماه — آفلاین رایگان است.",
            style = MaterialTheme.typography.bodyMedium
        )
        GroupDivider()
        Text(
            "دستگاه: تا ${DariNumbers.toFa(sub.deviceLimit.toString())} دستگاه — دکان: تا ${DariNumbers.toFa(sub.shopLimit.toString())} دکان.",
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * HesabPay card content. It reads busy and packs straight from their state holders, so the button
 * follows in-flight requests and pack loading. BigButton's positional arguments are text, onClick,
 * enabled and busy.
 */
@Composable
internal fun ColumnScope.SubscriptionPaymentContent(
    hesabpayNumber: String,
    payPrice: Int,
    selectedPack: Pack?,
    state: AppState,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    activePayment: MutableState<MalyaarApi.MyPayment?>,
    pickedImage: MutableState<PickedImage?>,
    reference: MutableState<String>,
    senderNumber: MutableState<String>,
    myPayments: MutableState<List<MalyaarApi.MyPayment>?>,
    myReceipts: MutableState<List<MalyaarApi.PaymentReceipt>?>,
    packs: MutableState<List<Pack>?>
) = Column(Modifier.padding(16.dp)) {
    Text("۱) HesabPay", style = MaterialTheme.typography.titleLarge)
    Text("شمارهٔ دریافت HesabPay: $hesabpayNumber", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.headlineMedium)
    Text("پول را به این شماره بفرست، بعد اسکرین‌شات رسید را پایین بفرست.", style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.height(8.dp))
    BigButton(
        "ثبت پرداخت HesabPay — ${DariNumbers.money(payPrice.toLong())} افغانی",
        {
            createPayment(
                selectedPack,
                state,
                busy,
                message,
                activePayment,
                pickedImage,
                reference,
                senderNumber,
                myPayments,
                myReceipts,
                "hesabpay"
            )
        },
        !busy.value && packs.value != null,
        busy.value
    )
}

/**
 * Manual payment card content. Its values are captured when the class is built, and invoke lays
 * out its own padded column without using cardScope.
 */
internal class ManualPaymentContent(
    private val payPrice: kotlin.Int,
    private val selectedPack: com.raldavia.malyaar.net.Pack?,
    private val state: com.raldavia.malyaar.ui.AppState,
    private val busy: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    private val message: androidx.compose.runtime.MutableState<kotlin.String?>,
    private val activePayment: androidx.compose.runtime.MutableState<com.raldavia.malyaar.net.MalyaarApi.MyPayment?>,
    private val pickedImage: androidx.compose.runtime.MutableState<com.raldavia.malyaar.ui.PickedImage?>,
    private val reference: androidx.compose.runtime.MutableState<kotlin.String>,
    private val senderNumber: androidx.compose.runtime.MutableState<kotlin.String>,
    private val myPayments: androidx.compose.runtime.MutableState<kotlin.collections.List<com.raldavia.malyaar.net.MalyaarApi.MyPayment>?>,
    private val myReceipts: androidx.compose.runtime.MutableState<kotlin.collections.List<com.raldavia.malyaar.net.MalyaarApi.PaymentReceipt>?>,
    private val packs: androidx.compose.runtime.MutableState<kotlin.collections.List<com.raldavia.malyaar.net.Pack>?>
) {
  // Content of the "manual payment" card
  @androidx.compose.runtime.Composable
  public operator fun invoke(
    cardScope: androidx.compose.foundation.layout.ColumnScope,
  ) {
    androidx.compose.foundation.layout.Column(modifier = androidx.compose.ui.Modifier.padding(16.dp), content = {
      androidx.compose.material3.Text(
        text = "۳) دستی",
        style = androidx.compose.material3.MaterialTheme.typography.titleLarge,
      )
      androidx.compose.material3.Text(
        text = "پول را دستی بده و اسکرین‌شات رسید را پایین بفرست — رئیس تایید می‌کند و اشتراک فعال می‌شود.",
        style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
      )
      androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.height(8.dp))
      BigButton(
        text = "ثبت درخواست دستی — " + com.raldavia.malyaar.util.DariNumbers.money(payPrice.toLong()) + " افغانی",
        onClick = fun () {
          // The "manual" code is sent to the API. Like the other non-cash methods, it later adds a
          // prompt to upload a screenshot.
          createPayment(selectedPack, state, busy, message, activePayment, pickedImage, reference, senderNumber, myPayments, myReceipts, "manual")
        },
        enabled = !busy.value && packs.value != null,
        busy = busy.value,
      )
    }
    )
  }
}

/**
 * Cash card content. It shows the cash number and a payment button, plus a support button that
 * opens the phone dialer.
 */
internal class CashPaymentContent(
    private val cashNumber: kotlin.String,
    private val payPrice: kotlin.Int,
    private val selectedPack: com.raldavia.malyaar.net.Pack?,
    private val state: com.raldavia.malyaar.ui.AppState,
    private val context: android.content.Context,
    private val busy: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    private val message: androidx.compose.runtime.MutableState<kotlin.String?>,
    private val activePayment: androidx.compose.runtime.MutableState<com.raldavia.malyaar.net.MalyaarApi.MyPayment?>,
    private val pickedImage: androidx.compose.runtime.MutableState<com.raldavia.malyaar.ui.PickedImage?>,
    private val reference: androidx.compose.runtime.MutableState<kotlin.String>,
    private val senderNumber: androidx.compose.runtime.MutableState<kotlin.String>,
    private val myPayments: androidx.compose.runtime.MutableState<kotlin.collections.List<com.raldavia.malyaar.net.MalyaarApi.MyPayment>?>,
    private val myReceipts: androidx.compose.runtime.MutableState<kotlin.collections.List<com.raldavia.malyaar.net.MalyaarApi.PaymentReceipt>?>,
    private val packs: androidx.compose.runtime.MutableState<kotlin.collections.List<com.raldavia.malyaar.net.Pack>?>
) {
  // Content of the "cash payment" card
  @androidx.compose.runtime.Composable
  public operator fun invoke(
    cardScope: androidx.compose.foundation.layout.ColumnScope,
  ) {
    androidx.compose.foundation.layout.Column(modifier = androidx.compose.ui.Modifier.padding(16.dp), content = {
      androidx.compose.material3.Text(
        text = "۴) نقدی",
        style = androidx.compose.material3.MaterialTheme.typography.titleLarge,
      )
      androidx.compose.material3.Text(
        text = "پول را نقدی به خود آغا بده — عکس رسید لازم نیست؛ آغا همان‌جا تایید می‌کند.",
        style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
      )
      androidx.compose.material3.Text(
        text = cashNumber,
        color = androidx.compose.material3.MaterialTheme.colorScheme.primary,
        style = androidx.compose.material3.MaterialTheme.typography.headlineMedium,
      )
      androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.height(8.dp))
      BigButton(
        text = "ثبت پرداخت نقدی — " + com.raldavia.malyaar.util.DariNumbers.money(payPrice.toLong()) + " افغانی",
        onClick = fun () {
          // Starting a cash payment also brings up the receipt form, but without an image picker.
          createPayment(selectedPack, state, busy, message, activePayment, pickedImage, reference, senderNumber, myPayments, myReceipts, "cash")
        },
        enabled = !busy.value && packs.value != null,
        busy = busy.value,
      )
      androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.height(8.dp))
      BigButton(
        text = "تماس با پشتیبانی",
        onClick = fun () {
          // Opens the dialer; if no dialer is available, the number is shown instead
          val intent = android.content.Intent("android.intent.action.DIAL", android.net.Uri.parse(PaymentContacts.OWNER_PHONE_TEL))
          // ACTION_DIAL only fills in the number in the dialer and does not place the call. If no
          // app can handle it, the exception is caught and the cash number is shown in the message
          // instead.
          try {
            context.startActivity(intent)
          } catch (e: kotlin.Exception) {
            message.value = "تماس باز نشد — شماره: " + cashNumber
          }
        },
      )
    }
    )
  }
}

/** Starts a payment for the selected pack with the given method; every payment card calls it. */
private fun createPayment(
    selectedPack: Pack?, state: AppState,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    activePayment: MutableState<MalyaarApi.MyPayment?>,
    pickedImage: MutableState<PickedImage?>,
    reference: MutableState<String>,
    senderNumber: MutableState<String>,
    myPayments: MutableState<List<MalyaarApi.MyPayment>?>,
    myReceipts: MutableState<List<MalyaarApi.PaymentReceipt>?>,
    method: String,
) {
    // Each payment card calls this. If a request is already running the tap is ignored, so a
    // payment cannot be created twice at once.
    if (busy.value) return
    // Without a selected pack nothing is sent, and the user is asked to choose a pack first.
    val pack = selectedPack ?: run { message.value = "اول پک را انتخاب کن."; return }
    // busy is set and the old message is cleared on the main thread before the coroutine starts.
    // The suspend overload resets busy when it finishes.
    busy.value = true; message.value = null
    state.scope.launch(Dispatchers.IO) {
        createPayment(state, pack, method, busy, activePayment, pickedImage, reference, senderNumber, message, myPayments, myReceipts)
    }
}

private suspend fun createPayment(
    state: AppState, pack: Pack, method: String,
    busy: MutableState<Boolean>,
    activePayment: MutableState<MalyaarApi.MyPayment?>,
    pickedImage: MutableState<PickedImage?>,
    reference: MutableState<String>,
    senderNumber: MutableState<String>,
    message: MutableState<String?>,
    myPayments: MutableState<List<MalyaarApi.MyPayment>?>,
    myReceipts: MutableState<List<MalyaarApi.PaymentReceipt>?>,
) {
    // The server receives only the plan, the months and the method; the price is not sent.
    val result = state.api.createSubscriptionPayment(pack.plan, pack.months, method)
    // All state writes below happen on Main. busy is cleared first, whatever the outcome.
    withContext(Dispatchers.Main) {
        busy.value = false
        when (result) {
            is ApiResult.Ok -> {
                // The returned "payment" object is optional. Each missing field takes the pack's
                // value or a default, and a missing id becomes -1. Without the object,
                // activePayment keeps its earlier value.
                val p = result.value.optJSONObject("payment")
                if (p != null) {
                    activePayment.value = MalyaarApi.MyPayment(
                        paymentId = p.optLong("payment_id", -1L),
                        plan = p.optString("plan", pack.plan),
                        months = p.optInt("months", pack.months),
                        amountAfn = p.optLong("amount_afn", pack.priceAfn.toLong()),
                        method = method,
                        status = p.optString("status", "pending"),
                        statusFa = p.optString("status_fa", "در انتظار"),
                        reference = p.optString("reference", ""),
                        rejectReason = p.optString("reject_reason", ""),
                        createdAt = p.optString("created_at", ""),
                        false,
                    )
                }
                // The form is reset so that an image or reference from an earlier payment is not
                // sent with this new one.
                pickedImage.value = null
                reference.value = ""
                senderNumber.value = ""
                // optString's default covers a missing key, and ifEmpty covers a key that is
                // present but empty. The user therefore always sees the instructions.
                message.value = result.value.optString(
                    "message_fa",
                    "پول را بفرستید، اسکرین‌شات رسید را بفرستید، تا ۲۴ ساعت صبر کنید تا تایید شود."
                ).ifEmpty { "پول را بفرستید، اسکرین‌شات رسید را بفرستید، تا ۲۴ ساعت صبر کنید تا تایید شود." }
                // After successful create, nudge the user to attach a receipt
                if (method != "cash") {
                    // Non-cash methods need a screenshot, so a line asking for it is appended.
                    message.value = (message.value ?: "") + "\nحالا اسکرین‌شات رسید را پایین بفرست."
                }
                // Launched as a child of the surrounding coroutine, so the lists and the
                // pending-payment choice are reloaded right after the create.
                refreshLists(state, myPayments, activePayment, myReceipts)
            }
            is ApiResult.Fail -> message.value = result.messageFa
        }
    }
}

// Reloads the user's payments and receipts in the background.
private fun CoroutineScope.refreshLists(
    state: AppState,
    myPayments: MutableState<List<MalyaarApi.MyPayment>?>,
    activePayment: MutableState<MalyaarApi.MyPayment?>,
    myReceipts: MutableState<List<MalyaarApi.PaymentReceipt>?>,
) {
    // Starts loadLists on IO as a child of the receiver scope and returns without waiting for it.
    launch(Dispatchers.IO) {
        loadLists(state, myPayments, activePayment, myReceipts)
    }
}

private suspend fun loadLists(
    state: AppState,
    myPayments: MutableState<List<MalyaarApi.MyPayment>?>,
    activePayment: MutableState<MalyaarApi.MyPayment?>,
    myReceipts: MutableState<List<MalyaarApi.PaymentReceipt>?>,
) {
    // The two requests run one after the other. A failed request gives null, which leaves the
    // matching list exactly as it was instead of emptying it.
    val payments = state.api.listMyPayments().let { if (it is ApiResult.Ok) it.value else null }
    val receipts = state.api.listMyReceipts().let { if (it is ApiResult.Ok) it.value else null }
    withContext(Dispatchers.Main) {
        if (payments != null) {
            myPayments.value = payments
            // Replace the active payment with its refreshed copy while it is still pending.
            val active = payments.firstOrNull { it.status == "pending" && activePayment.value?.paymentId == it.paymentId }
                // With none picked yet, the first pending one is taken so the receipt form follows it.
                ?: payments.firstOrNull { it.status == "pending" }?.takeIf { activePayment.value == null }
            if (active != null) activePayment.value = active
        }
        // Receipts are updated on their own, even if the payments request failed.
        if (receipts != null) myReceipts.value = receipts
    }
}

/**
 * Uploads the selected receipt image + reference + sender number for the
 * payment. On success, clears the form and refreshes the payment lists.
 */
internal suspend fun uploadReceipt(
    state: AppState,
    payment: MalyaarApi.MyPayment,
    image: PickedImage?,
    ref: String,
    sender: String,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    pickedImage: MutableState<PickedImage?>,
    reference: MutableState<String>,
    senderNumber: MutableState<String>,
    myPayments: MutableState<List<MalyaarApi.MyPayment>?>,
    activePayment: MutableState<MalyaarApi.MyPayment?>,
    myReceipts: MutableState<List<MalyaarApi.PaymentReceipt>?>,
) {
    // For a cash payment without an image, imageBytes is null and the JPEG file name and type
    // defaults are sent.
    val r = state.api.uploadReceipt(
        paymentId = payment.paymentId,
        imageBytes = image?.bytes,
        fileName = image?.fileName ?: "receipt.jpg",
        mimeType = image?.mime ?: "image/jpeg",
        reference = ref,
        senderNumber = sender,
    )
    withContext(Dispatchers.Main) {
        // busy is cleared on Main before the result is handled, so the buttons re-enable after
        // both success and failure.
        busy.value = false; when (r) {
            is ApiResult.Ok -> {
                // The success text repeats the instructions and adds that the subscription becomes
                // active once the receipt is approved.
                message.value =
                    "پول را بفرستید، اسکرین\u200cشات رسید را بفرستید، تا ۲۴ ساعت صبر کنید تا تایید شود.\nرسیدت رسید — وقتی رئیس تایید کرد، اشتراک فعال می\u200cشود."
                // The form is cleared only on success. After a failure the image and text stay, so
                // the user can retry without entering them again.
                pickedImage.value = null
                reference.value = ""
                senderNumber.value = ""
                // Reloading refreshes the active payment's receipt state and adds the new receipt
                // to the list.
                refreshLists(
                    state,
                    myPayments,
                    activePayment,
                    myReceipts
                )
            }

            is ApiResult.Fail -> message.value = r.messageFa
        }
    }
}
