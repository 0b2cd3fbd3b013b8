/*
 * Talks to the app's backend and keeps the subscription pack catalog in JSON form. Most public
 * methods build a body with obj and hand it to call, which attaches the current Bearer token
 * through request, sends the request and parses the reply into a JSONObject. A 2xx gives Ok and
 * anything else a Fail built by fail. map then turns that object into a typed value, and any
 * exception in that step becomes bad_response. packsFromJsonArray is shared by getPacks and
 * packsFromJson, and packsToJson writes the shape packsFromJson reads back.
 */
package com.raldavia.malyaar.net

import com.raldavia.malyaar.data.NasyaLine
import com.raldavia.malyaar.data.Rate
import com.raldavia.malyaar.data.ReportData
import com.raldavia.malyaar.data.SubscriptionInfo
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

// Built-in pack list.
val FALLBACK_PACKS: List<Pack> = listOf(
    Pack("simple-1", "simple", 1, 99, 99, 0, "ساده ۱ ماهه"),
    Pack("simple-6", "simple", 6, 475, 594, 20, "ساده ۶ ماهه"),
    Pack("simple-12", "simple", 12, 772, 1188, 35, "ساده ۱ ساله"),
    Pack("premium-1", "premium", 1, 250, 250, 0, "پریمیوم ۱ ماهه"),
    Pack("premium-6", "premium", 6, 1200, 1500, 20, "پریمیوم ۶ ماهه"),
    Pack("premium-12", "premium", 12, 1950, 3000, 35, "پریمیوم ۱ ساله"),
)

/**
 * A null or blank value is written as an explicit JSON null, so the key is kept rather than
 * dropped and no empty or whitespace string is sent.
 */
fun JSONObject.putOptString(key: String, value: String?) {
    if (value.isNullOrBlank()) put(key, JSONObject.NULL) else put(key, value)
}

/** Parses catalog entries, skipping those without an id. */
fun packsFromJsonArray(arr: JSONArray): List<Pack> {
    val res = ArrayList<Pack>()
    for (i in 0 until arr.length()) {
        // Entries that are not JSON objects are skipped, and so are those whose id is missing or
        // empty.
        val o = arr.optJSONObject(i) ?: continue
        val id = o.optString("id")
        if (id.isEmpty()) continue
        // Missing fields fall back: months to 1, prices to 0, the full price to the price, and the
        // name to the id; {"id":"x","price_afn":300} gives months 1, full price 300, discount 0
        // and name "x".
        res.add(
            Pack(
                id = id,
                plan = o.optString("plan", ""),
                months = o.optInt("months", 1),
                priceAfn = o.optInt("price_afn", 0),
                fullPriceAfn = o.optInt("full_price_afn", o.optInt("price_afn", 0)),
                discountPct = o.optInt("discount_pct", 0),
                nameFa = o.optString("name_fa", id),
            ),
        )
    }
    return res
}

/** Serialize a pack list to JSON. */
fun packsToJson(packs: List<Pack>): String {
    // Writes the same keys packsFromJsonArray reads, so a list survives a round trip through
    // packsFromJson, except for entries with an empty id, which are dropped on the way back.
    val arr = JSONArray().apply {
        packs.forEach { p ->
            put(
                JSONObject().apply {
                    put("id", p.id)
                    put("plan", p.plan)
                    put("months", p.months)
                    put("price_afn", p.priceAfn)
                    put("full_price_afn", p.fullPriceAfn)
                    put("discount_pct", p.discountPct)
                    put("name_fa", p.nameFa)
                },
            )
        }
    }
    // The array is wrapped under "packs", the key packsFromJson looks for.
    return JSONObject().apply { put("packs", arr) }.toString()
}

/** Parse a pack list back; null if absent, empty or corrupt. */
fun packsFromJson(text: String): List<Pack>? = try {
    val root = JSONObject(text)
    // Valid JSON without a "packs" array gives null.
    val arr = root.optJSONArray("packs") ?: return null
    // A list whose every entry was skipped also becomes null, so callers cannot tell an empty
    // catalog from an unusable one.
    packsFromJsonArray(arr).takeIf { it.isNotEmpty() }
} catch (e: Exception) {
    // Text that does not parse as a JSON object lands here.
    null
}

/**
 * The backend client: every online call of the app. Each method blocks (callers run it on
 * Dispatchers.IO) and answers Ok with the parsed value or Fail with the server's code and Persian
 * message. The address comes from [ServerConfig]; the token from [tokenProvider] goes out as Bearer.
 */
class MalyaarApi(private val tokenProvider: () -> String?) {

    /**
     * Built only by verifyOut: a reply without "token" fails the whole call as bad_response, while
     * a missing account or shops becomes an empty object or array.
     */
    data class VerifyOut(val token: String, val hasPassword: Boolean, val account: JSONObject, val shops: JSONArray)

    /**
     * Chosen by passwordLogin from the reply's "status".
     */
    sealed class PasswordLoginResult {
        data class Direct(val out: VerifyOut) : PasswordLoginResult()
        /** The device is new to the account: a code went to the account's e-mail. */
        data class CodeRequired(val emailMasked: String, val messageFa: String) : PasswordLoginResult()
    }

    /**
     * wrappedKeyBlob is null when the server sends no blob, an empty one or a JSON null.
     */
    data class PasswordResetOut(val wrappedKeyBlob: String?)
    /**
     * state is what googleSigninResult later sends to the server; authUrl comes from "auth_url".
     */
    data class GoogleStart(val state: String, val authUrl: String)

    /**
     * Only Ready needs a token in the reply; the other cases carry plain strings.
     */
    sealed class GoogleResult {
        object Pending : GoogleResult()
        data class Ready(val out: VerifyOut) : GoogleResult()
        data class NeedsPhone(val googleEmail: String, val linkToken: String, val messageFa: String) : GoogleResult()
        data class CodeRequired(val phone: String, val emailMasked: String, val messageFa: String) : GoogleResult()
    }

    /**
     * Missing strings arrive empty and a missing flag arrives as false.
     */
    data class DriveStatus(val connected: Boolean, val googleEmail: String, val lastBackupAt: String)
    data class SaleOut(val saleId: Long)
    /**
     * The counts come from optInt, so any absent count reads as 0.
     */
    data class BrainChatOut(val reply: String, val used: Int, val cap: Int, val left: Int)
    data class PaymentMethods(
        val hesabpayNumber: String, val atomapayNumber: String, val cashNumber: String,
        val hesabpayAvailable: Boolean, val atomapayAvailable: Boolean,
    )
    /**
     * Filled by listMyPayments; absent numbers read as 0 and absent strings as empty.
     */
    data class MyPayment(
        val paymentId: Long, val plan: String, val months: Int, val amountAfn: Long, val method: String,
        val status: String, val statusFa: String, val reference: String, val rejectReason: String,
        val createdAt: String, val hasReceipt: Boolean,
    )
    data class PaymentReceipt(val receiptId: Long, val paymentId: Long, val filename: String, val status: String)
    data class PendingReceipt(val receiptId: Long)
    /**
     * Filled by adminListPendingPayments; receipts keeps only the entries that are JSON objects.
     */
    data class PendingPayment(
        val paymentId: Long, val receipts: List<PendingReceipt>, val plan: String, val method: String,
        val accountPhone: String, val shopkeeperId: String, val amountAfn: Long, val months: Int, val createdAt: String,
    )
    data class ConfirmOut(val messageFa: String, val plan: String, val planUntil: String)

    /**
     * Built once per MalyaarApi and reused by every request; a connect over 20 s, a stalled read
     * over 60 s or a write over 30 s throws and comes back as network.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Content type of every body that call sends, including the "{}" sent when no body is given.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    // ---------- accounts ----------
    fun otpRequest(phone: String, email: String): ApiResult<String> =
        call("POST", "/auth/otp/request", obj("phone" to phone, "email" to email)).map { it.str("message_fa") }

    /**
     * A reply missing "token" becomes bad_response through verifyOut.
     */
    fun otpVerify(phone: String, email: String, code: String, deviceId: String, deviceLabel: String): ApiResult<VerifyOut> =
        call("POST", "/auth/otp/verify", obj("phone" to phone, "email" to email, "code" to code,
            "device_id" to deviceId, "device_label" to deviceLabel)).map(::verifyOut)

    fun passwordLogin(phone: String, password: String, deviceId: String, deviceLabel: String): ApiResult<PasswordLoginResult> =
        call("POST", "/auth/password/login", obj("phone" to phone, "password" to password,
            "device_id" to deviceId, "device_label" to deviceLabel)).map {
            // Only "code_required" gives CodeRequired; any other status is read as a direct login,
            // so it must carry a token or the result becomes bad_response.
            if (it.str("status") == "code_required") PasswordLoginResult.CodeRequired(it.str("email_masked"), it.str("message_fa"))
            else PasswordLoginResult.Direct(verifyOut(it))
        }

    /**
     * Completes a CodeRequired login with the e-mailed code and yields the same VerifyOut as a
     * direct login.
     */
    fun passwordLoginVerifyCode(phone: String, code: String, deviceId: String, deviceLabel: String): ApiResult<VerifyOut> =
        call("POST", "/auth/password/login/verify", obj("phone" to phone, "code" to code,
            "device_id" to deviceId, "device_label" to deviceLabel)).map(::verifyOut)

    /** Sets the account password; changing an existing one needs [oldPassword]. */
    fun passwordSet(newPassword: String, oldPassword: String? = null): ApiResult<String> =
        call("POST", "/auth/password/set", obj("password" to newPassword, "old_password" to oldPassword)).map { it.str("message_fa") }

    /** [token] is the session that asks; a Google login checks the password under its held result's. */
    fun passwordCheck(password: String, token: String? = tokenProvider()): ApiResult<String> =
        call("POST", "/auth/password/check", obj("password" to password), token).map { it.str("message_fa") }

    fun passwordForgot(phone: String): ApiResult<String> =
        call("POST", "/auth/password/forgot", obj("phone" to phone)).map { it.str("message_fa") }

    fun passwordReset(phone: String, code: String, newPassword: String): ApiResult<PasswordResetOut> =
        call("POST", "/auth/password/reset", obj("phone" to phone, "code" to code, "password" to newPassword))
            .map { PasswordResetOut(it.str("wrapped_key_blob").ifEmpty { null }) }

    fun uploadRecoveryBlob(blob: String): ApiResult<String> =
        call("POST", "/auth/recovery-blob", obj("blob" to blob)).map { it.str("message_fa") }

    /**
     * Opens a server-side Google sign-in; authUrl is for the browser, and state is what
     * googleSigninResult asks about.
     */
    fun googleSigninStart(deviceId: String, deviceLabel: String): ApiResult<GoogleStart> =
        call("POST", "/auth/google/start", obj("device_id" to deviceId, "device_label" to deviceLabel))
            .map { GoogleStart(it.str("state"), it.str("auth_url")) }

    fun googleSigninResult(state: String): ApiResult<GoogleResult> =
        call("POST", "/auth/google/result", obj("state" to state)).map {
            // Any status other than the three below, a missing one included, maps to Pending; for
            // example {"status":"waiting"} gives Pending.
            when (it.str("status")) {
                "ready" -> GoogleResult.Ready(verifyOut(it))
                "needs_phone" -> GoogleResult.NeedsPhone(it.str("google_email"), it.str("link_token"), it.str("message_fa"))
                "code_required" -> GoogleResult.CodeRequired(it.str("phone"), it.str("email_masked"), it.str("message_fa"))
                else -> GoogleResult.Pending
            }
        }

    fun googleLink(linkToken: String): ApiResult<String> =
        call("POST", "/auth/google/link", obj("link_token" to linkToken)).map { it.str("message_fa") }

    /** {"devices":[{device_id, device_label, revoked, last_seen}]} */
    fun listDevices(): ApiResult<JSONObject> = call("GET", "/devices")

    fun revokeDevice(deviceId: String): ApiResult<String> =
        call("POST", "/devices/revoke", obj("device_id" to deviceId)).map { it.str("message_fa") }

    fun deleteAccount(password: String): ApiResult<JSONObject> = call("POST", "/account/delete", obj("password" to password))

    /**
     * Absent fields fall back to a price of 99, three devices, one shop and a brain cap of 300;
     * absent flags read as false and absent strings as empty.
     */
    fun subscriptionStatus(): ApiResult<SubscriptionInfo> = call("GET", "/subscription").map {
        SubscriptionInfo(
            plan = it.str("plan"), planUntil = it.str("plan_until"), active = it.optBoolean("active"),
            priceAfn = it.optInt("price_afn", 99), deviceLimit = it.optInt("device_limit", 3),
            shopLimit = it.optInt("shop_limit", 1), brainCap = it.optInt("brain_cap", 300),
            brainUsed = it.optInt("brain_used"), isOwner = it.optBoolean("is_owner"),
            hasPassword = it.optBoolean("has_password"), bundleActive = it.optBoolean("bundle_active"),
            bundleUntil = it.str("bundle_until"), effectivePlan = it.str("effective_plan"),
        )
    }

    // ---------- shops ----------
    /** Returns the server id of the new shop. */
    fun createShop(name: String, kind: String, agentName: String, ownerName: String): ApiResult<Long> =
        call("POST", "/shops", obj("name" to name, "kind" to kind, "agent_name" to agentName, "owner_name" to ownerName))
            .map { it.getLong("id") }

    /**
     * Entries that are not objects are skipped by list; a missing buy or sell reads as NaN, the
     * default of optDouble.
     */
    fun getRates(): ApiResult<List<Rate>> = call("GET", "/rates").map { o ->
        o.list("rates") { Rate(it.str("currency"), it.optDouble("buy"), it.optDouble("sell"), it.str("updated_at"), it.str("note")) }
    }

    /** The zakat sum as the server words it. Premium only (403 otherwise). */
    fun getZakat(serverShopId: Long): ApiResult<String> =
        call("GET", "/shops/$serverShopId/zakat").map { it.str("message_fa") }

    /** range is "7d" or "30d"; longer ranges are premium only (403 otherwise). */
    fun getReports(serverShopId: Long, range: String): ApiResult<ReportData> =
        call("GET", "/shops/$serverShopId/reports?range=$range").map {
            // An empty best_shelf or top_debtor_name becomes null; top_debtor_number is null when
            // it is absent or a JSON null, and absent sums read as 0.
            ReportData(
                range = it.str("range"), sales = it.optLong("sales"), profitKnown = it.optLong("profit_known"),
                salesCount = it.optInt("sales_count"), expenses = it.optLong("expenses"),
                nasyaGiven = it.optLong("nasya_given"), nasyaReceived = it.optLong("nasya_received"),
                nasyaForgiven = it.optLong("nasya_forgiven"), prevSales = it.optLong("prev_sales"),
                bestShelf = it.str("best_shelf").ifEmpty { null }, bestShelfTotal = it.optLong("best_shelf_total"),
                topDebtorName = it.str("top_debtor_name").ifEmpty { null },
                topDebtorNumber = if (it.isNull("top_debtor_number")) null else it.optInt("top_debtor_number"),
                topDebtorBalance = it.optLong("top_debtor_balance"),
            )
        }

    /** One batch of outbox records; the answer's "results" match the records by position. */
    fun syncBatch(serverShopId: Long, records: JSONArray): ApiResult<JSONObject> =
        call("POST", "/shops/$serverShopId/sync", JSONObject().put("records", records))

    /** The whole shop as {"shop":{…}, "data":{section:[…]}}, the shape LocalDb.mergeShopData reads. */
    fun downloadShop(serverShopId: Long?): ApiResult<JSONObject> =
        if (serverShopId == null) ApiResult.Fail("no_shop", "دکان هنوز روی سرور نیست — اول انترنت را وصل کن.")
        else call("GET", "/shops/$serverShopId/download")

    /**
     * A reply without a "shelves" array gives an empty array rather than a failure.
     */
    fun listShelves(serverShopId: Long): ApiResult<JSONArray> =
        call("GET", "/shops/$serverShopId/shelves").map { it.optJSONArray("shelves") ?: JSONArray() }

    /**
     * A reply without "sale_id" fails as bad_response through getLong; a null clientRef goes out
     * as JSON null.
     */
    fun createSale(serverShopId: Long, amount: Long, note: String, clientRef: String?): ApiResult<SaleOut> =
        call("POST", "/shops/$serverShopId/sales", obj("amount" to amount, "note" to note, "client_ref" to clientRef))
            .map { SaleOut(it.getLong("sale_id")) }

    fun addNasya(
        serverShopId: Long, customerId: Long, kind: String, lines: List<NasyaLine>,
        amount: Long, dueText: String, clientRef: String?,
    ): ApiResult<JSONObject> {
        val arr = JSONArray()
        // Each line is sent as an object of item, qty and line_total, in list order.
        lines.forEach { arr.put(obj("item" to it.item, "qty" to it.qty, "line_total" to it.lineTotal)) }
        // The reply is returned raw; a null clientRef is still sent, as "client_ref": null.
        return call("POST", "/shops/$serverShopId/customers/$customerId/nasya", obj("kind" to kind, "lines" to arr,
            "amount" to amount, "due_text" to dueText, "client_ref" to clientRef))
    }

    /** The shop's data sealed with [pin] (the user's password), as a JSON file body. */
    fun backupExport(serverShopId: Long, pin: String): ApiResult<JSONObject> =
        call("POST", "/shops/$serverShopId/backup", obj("pin" to pin))

    // ---------- Google Drive (server side) ----------
    /** The consent address to open in the browser. */
    fun driveOauthStart(): ApiResult<String> = call("POST", "/drive/oauth/start").map { it.str("auth_url") }

    fun driveStatus(): ApiResult<DriveStatus> = call("GET", "/drive/status").map {
        DriveStatus(it.optBoolean("connected"), it.str("google_email"), it.str("last_backup_at"))
    }

    /**
     * A null serverShopId goes out as "shop_id": null rather than being left out.
     */
    fun driveBackup(serverShopId: Long?, pin: String): ApiResult<JSONObject> =
        call("POST", "/drive/backup", obj("shop_id" to serverShopId, "pin" to pin))

    /**
     * Both serverShopId and pin may be null; each is then sent as a JSON null.
     */
    fun driveRestore(serverShopId: Long?, pin: String?, confirmReplace: Boolean): ApiResult<JSONObject> =
        call("POST", "/drive/restore", obj("shop_id" to serverShopId, "pin" to pin, "confirm_replace" to confirmReplace))

    /**
     * No body is given, so call posts "{}".
     */
    fun driveDisconnect(): ApiResult<JSONObject> = call("POST", "/drive/disconnect")

    // ---------- brain ----------
    fun brainChat(text: String): ApiResult<BrainChatOut> = call("POST", "/brain/chat", obj("text" to text)).map {
        BrainChatOut(it.str("reply"), it.optInt("used"), it.optInt("cap"), it.optInt("left"))
    }

    /** {used, cap, left} for this month. */
    fun brainUsage(): ApiResult<JSONObject> = call("GET", "/brain/usage")

    // ---------- subscription and payments ----------
    fun getPacks(): ApiResult<List<Pack>> = call("GET", "/packs").map { packsFromJsonArray(it.optJSONArray("packs") ?: JSONArray()) }

    fun subscriptionMethods(): ApiResult<PaymentMethods> = call("GET", "/subscription/methods").map {
        // Absent numbers read as empty strings and absent availability flags as false.
        PaymentMethods(it.str("hesabpay_number"), it.str("atomapay_number"), it.str("cash_number"),
            it.optBoolean("hesabpay_available"), it.optBoolean("atomapay_available"))
    }

    /** {"payment":{…}, "message_fa"} */
    fun createSubscriptionPayment(plan: String, months: Int, method: String): ApiResult<JSONObject> =
        call("POST", "/subscription/payments", obj("plan" to plan, "months" to months, "method" to method))

    fun listMyPayments(): ApiResult<List<MyPayment>> = call("GET", "/subscription/payments").map { o ->
        o.list("payments") {
            MyPayment(it.optLong("payment_id"), it.str("plan"), it.optInt("months"), it.optLong("amount_afn"),
                it.str("method"), it.str("status"), it.str("status_fa"), it.str("reference"),
                it.str("reject_reason"), it.str("created_at"), it.optBoolean("has_receipt"))
        }
    }

    /**
     * Entries that are not objects are skipped.
     */
    fun listMyReceipts(): ApiResult<List<PaymentReceipt>> = call("GET", "/subscription/receipts").map { o ->
        o.list("receipts") { PaymentReceipt(it.optLong("receipt_id"), it.optLong("payment_id"), it.str("filename"), it.str("status")) }
    }

    /**
     * The image travels inside the JSON as standard Base64; a null imageBytes sends "image_b64":
     * null alongside the text fields.
     */
    fun uploadReceipt(
        paymentId: Long, imageBytes: ByteArray?, fileName: String, mimeType: String,
        reference: String, senderNumber: String,
    ): ApiResult<JSONObject> = call("POST", "/subscription/payments/$paymentId/receipts", obj(
        "image_b64" to imageBytes?.let { Base64.getEncoder().encodeToString(it) },
        "filename" to fileName, "mime" to mimeType, "reference" to reference, "sender_number" to senderNumber,
    ))

    // ---------- owner console ----------
    fun adminListPendingPayments(): ApiResult<List<PendingPayment>> = call("GET", "/admin/payments/pending").map { o ->
        o.list("payments") { p ->
            PendingPayment(p.optLong("payment_id"), p.list("receipts") { PendingReceipt(it.optLong("receipt_id")) },
                p.str("plan"), p.str("method"), p.str("account_phone"), p.str("shopkeeper_id"),
                p.optLong("amount_afn"), p.optInt("months"), p.str("created_at"))
        }
    }

    /**
     * Bypasses call because a successful reply is raw bytes, not JSON; an empty body gives an
     * empty array, and a failure body is handed to fail as JSON.
     */
    fun downloadReceiptImage(paymentId: Long, receiptId: Long): ApiResult<ByteArray> = try {
        // Uses request, so the current Bearer token is attached, and sends a GET with no body.
        client.newCall(request("/admin/payments/$paymentId/receipts/$receiptId/image").get().build()).execute().use { resp ->
            if (resp.isSuccessful) ApiResult.Ok(resp.body?.bytes() ?: ByteArray(0)) else fail(resp, JSONObject(resp.body?.string() ?: "{}"))
        }
    } catch (e: Exception) {
        // Any exception comes back as network, the same as in call.
        ApiResult.Fail("network", NETWORK_FA)
    }

    /**
     * Unlike adminConfirmPayment, it names the account by phone and the pack by id, with no
     * payment id.
     */
    fun ownerConfirmPayment(phone: String, packId: String): ApiResult<ConfirmOut> =
        call("POST", "/admin/confirm-pack", obj("phone" to phone, "pack_id" to packId))
            .map { ConfirmOut(it.str("message_fa"), it.str("plan"), it.str("plan_until")) }

    /**
     * Posts "{}" as the body and returns the reply raw.
     */
    fun adminConfirmPayment(paymentId: Long): ApiResult<JSONObject> = call("POST", "/admin/payments/$paymentId/confirm")

    fun adminConfirmReceipt(paymentId: Long, receiptId: Long): ApiResult<JSONObject> =
        call("POST", "/admin/payments/$paymentId/receipts/$receiptId/confirm")

    fun adminRejectPayment(paymentId: Long, reason: String): ApiResult<JSONObject> =
        call("POST", "/admin/payments/$paymentId/reject", obj("reason" to reason))

    // ---------- plumbing ----------
    private fun request(path: String, token: String? = tokenProvider()): Request.Builder {
        // Each path starts with "/" and is appended directly to the base address, which is read
        // from ServerConfig at this moment.
        val b = Request.Builder().url(ServerConfig.apiBase + path)
        // With no token, the request goes out without an Authorization header.
        token?.let { b.header("Authorization", "Bearer $it") }
        return b
    }

    /** Any exception, timeouts and an unset address included, becomes "network" with httpCode 0. */
    private fun call(method: String, path: String, body: JSONObject? = null, token: String? = tokenProvider()): ApiResult<JSONObject> = try {
        // The token default is evaluated at each call, so every request sends the provider's
        // current token; passwordCheck can pass a different one.
        val b = request(path, token)
        // A GET sends no body; any other method sends the body, or "{}" when it is null.
        if (method == "GET") b.get() else b.method(method, (body ?: JSONObject()).toString().toRequestBody(JSON))
        // use closes the response whether the reply is Ok or Fail.
        client.newCall(b.build()).execute().use { resp ->
            val data = try { JSONObject(resp.body?.string() ?: "{}") } catch (e: Exception) { JSONObject() }
            // Any 2xx is Ok, even with an empty or unparseable body, which then reads as an empty
            // object.
            if (resp.isSuccessful) ApiResult.Ok(data) else fail(resp, data)
        }
    } catch (e: Exception) {
        // NETWORK_FA is the same text that downloadReceiptImage uses.
        ApiResult.Fail("network", NETWORK_FA)
    }

    /** The server names the failure in "code" and words it in "message_fa". */
    private fun fail(resp: Response, data: JSONObject) = ApiResult.Fail(
        data.str("code").ifEmpty { "http_${resp.code}" },
        data.str("message_fa").ifEmpty { "خطا شد — دوباره بگو." },
        resp.code,
    )

    /** A 2xx answer that lacks what the caller needs fails as "bad_response". */
    private inline fun <T> ApiResult<JSONObject>.map(f: (JSONObject) -> T): ApiResult<T> = when (this) {
        is ApiResult.Ok -> try { ApiResult.Ok(f(value)) } catch (e: Exception) {
            // The 200 here is fixed rather than the real 2xx code; for example, getLong("id") on a
            // reply without "id" lands here.
            ApiResult.Fail("bad_response", "جواب سرور درست نبود — دوباره بگو.", 200)
        }
        is ApiResult.Fail -> this
    }

    /**
     * getString throws on a missing token, and map turns that into bad_response.
     */
    private fun verifyOut(o: JSONObject) = VerifyOut(
        o.getString("token"), o.optBoolean("has_password"),
        o.optJSONObject("account") ?: JSONObject(), o.optJSONArray("shops") ?: JSONArray(),
    )

    /**
     * A null value becomes JSONObject.NULL, because put with null would remove the key; every
     * named field therefore reaches the server.
     */
    private fun obj(vararg pairs: Pair<String, Any?>): JSONObject =
        JSONObject().apply { pairs.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }

    /** optString gives "null" for a JSON null; this gives "". */
    private fun JSONObject.str(key: String): String = if (isNull(key)) "" else optString(key)

    /**
     * An absent key, or one that does not hold an array, gives an empty list.
     */
    private fun <T> JSONObject.list(key: String, f: (JSONObject) -> T): List<T> {
        val arr = optJSONArray(key) ?: return emptyList()
        // Non-object entries are dropped; an exception thrown by f escapes to map and fails the
        // whole call as bad_response.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(f) }
    }

    private companion object {
        /**
         * Persian text shared by both network catches of this client.
         */
        const val NETWORK_FA = "انترنت نیست — وقتی وصل شد دوباره بگو."
    }
}
