// Stand-in for the MalYaar backend, because the real one cannot be had: a small in-memory server on
// the JDK's HttpServer that answers every call of net.MalyaarApi and net.FeedbackApi. The start and
// the tests run it in-process on a free loopback port (startLocal); main() runs it on its own.
// E-mail codes go to [mailbox] and stdout instead of a mail service. Plain stand-ins inside it:
// the Google sign-in and Drive consent pages, and the chat model behind brain/chat. Billing stays
// unpaid: payments and receipts are recorded, nothing makes a plan paid, no account is owner.
package com.raldavia.malyaar.server

import com.raldavia.malyaar.net.FALLBACK_PACKS
import com.raldavia.malyaar.net.ServerConfig
import com.raldavia.malyaar.net.packsToJson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/** ISO-8601 in UTC the way LocalDb writes it: `yyyy-MM-dd'T'HH:mm:ss[.SSS]Z`. */
fun isoUtc(ms: Long): String {
    val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    return if (ms % 1000 == 0L) "${f.format(Date(ms))}Z" else "${f.format(Date(ms))}.${(ms % 1000).toString().padStart(3, '0')}Z"
}

class MalyaarServer(port: Int = 0) {
    class Device(val id: String, var label: String, var revoked: Boolean = false, var lastSeen: String = "")
    class Account(val id: Long, val phone: String, var email: String) {
        var passwordHash: String? = null
        var recoveryBlob: String? = null
        var googleEmail: String? = null
        var driveEmail: String? = null
        var plan = "simple"
        var planUntil: Long? = null
        var owner = false
        val devices = linkedMapOf<String, Device>()
        val brainUsed = mutableMapOf<String, Int>()
    }

    private class Reply(val status: Int, val json: JSONObject? = null, val bytes: ByteArray? = null, val type: String = "application/json; charset=utf-8")
    private class Refused(val reply: Reply) : Exception()
    private class Call(val body: JSONObject, val query: Map<String, String>, val groups: List<String>, val token: String?) {
        lateinit var account: Account
        var deviceId = ""
    }

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}"

    /** The server's clock; tests may move it. */
    var clock: () -> Long = { System.currentTimeMillis() }
    private var lastTick = 0L

    /** Every e-mail sent, as (address, code): the codes are read here or on stdout. */
    val mailbox = mutableListOf<Pair<String, String>>()

    private var nextId = 1L
    private val ids = { nextId++ }
    private val random = SecureRandom()
    private val accounts = mutableMapOf<Long, Account>()
    private val sessions = mutableMapOf<String, Pair<Long, String>>()
    private val codes = mutableMapOf<String, Pair<String, Long>>()
    private val shops = mutableMapOf<Long, ShopBooks>()
    private val googleTickets = mutableMapOf<String, Triple<String, String, String?>>()
    private val linkTokens = mutableMapOf<String, String>()
    private val driveTickets = mutableMapOf<String, Long>()
    /** Drive's own store: sealed backups by "<drive e-mail>/<shop id>". */
    private val driveStore = mutableMapOf<String, JSONObject>()
    private val rates = linkedMapOf<String, JSONObject>()
    private val payments = mutableListOf<JSONObject>()
    private val receipts = mutableListOf<JSONObject>()
    private val receiptImages = mutableMapOf<Long, ByteArray>()
    private val feedback = linkedMapOf<String, JSONObject>()
    private val routes = mutableListOf<Triple<String, Regex, (Call) -> Reply>>()

    fun start(): MalyaarServer { http.start(); return this }
    fun stop() = http.stop(0)

    // ---------- operator and test hooks ----------
    /** The operator publishes a currency rate. */
    @Synchronized fun setRate(currency: String, buy: Double, sell: Double, note: String = "") {
        rates[currency] = JSONObject().put("currency", currency).put("buy", buy).put("sell", sell)
            .put("updated_at", isoUtc(clock())).put("note", note)
    }

    /** The operator answers a feedback ticket. */
    @Synchronized fun answerFeedback(id: String, answer: String) {
        feedback[id]?.put("answer", answer)?.put("status", "solved_by_brain")
    }

    /** For tests only (nothing in the app or main() calls it): set an account's plan. */
    @Synchronized fun setPlanForTest(phone: String, plan: String, until: Long) {
        accountByPhone(phone)?.apply { this.plan = plan; planUntil = until }
    }

    /** For tests only (nothing in the app or main() calls it): make an account the owner. */
    @Synchronized fun setOwnerForTest(phone: String) { accountByPhone(phone)?.owner = true }

    // ---------- plumbing ----------
    private fun on(method: String, path: String, h: (Call) -> Reply) { routes += Triple(method, Regex(path), h) }
    private fun ok(vararg pairs: Pair<String, Any?>) = Reply(200, JSONObject().apply { pairs.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } })
    private fun fail(status: Int, code: String, fa: String) = Reply(status, JSONObject().put("code", code).put("message_fa", fa))
    private fun refuse(status: Int, code: String, fa: String): Nothing = throw Refused(fail(status, code, fa))
    private fun html(text: String) = Reply(200, bytes = "<html dir=\"rtl\"><body>$text</body></html>".toByteArray(), type = "text/html; charset=utf-8")
    private fun tick(): String { lastTick = maxOf(clock(), lastTick + 1); return isoUtc(lastTick) }
    private fun token() = UUID.randomUUID().toString()
    private fun accountByPhone(phone: String) = accounts.values.firstOrNull { it.phone == phone }

    private fun Call.auth(): Account {
        val (accountId, device) = sessions[token] ?: refuse(401, "unauthorized", "اول وارد حساب شو.")
        account = accounts[accountId] ?: refuse(401, "unauthorized", "اول وارد حساب شو.")
        deviceId = device
        account.devices[device]?.lastSeen = isoUtc(clock())
        return account
    }

    private fun Call.owner(): Account = auth().also { if (!it.owner) refuse(403, "not_owner", "این کار فقط برای رئیس است.") }

    private fun Call.shop(): ShopBooks {
        val a = auth()
        return shops[groups[0].toLong()]?.takeIf { it.accountId == a.id } ?: refuse(404, "not_found", "این دکان پیدا نشد.")
    }

    private fun active(a: Account) = a.planUntil?.let { clock() < it } ?: false
    private fun premium(a: Account) = a.plan == "premium" && active(a)
    private fun brainCap(a: Account) = if (a.plan == "premium") PREMIUM_BRAIN_CAP else BRAIN_CAP
    private fun unpaid(): Nothing = refuse(402, "unpaid", "اشتراکت تمام شده — اول تمدید کن.")

    private fun handle(ex: HttpExchange) {
        val reply = synchronized(this) {
            try {
                val path = ex.requestURI.path
                val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
                    .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
                val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                val body = if (raw.isBlank()) JSONObject() else JSONObject(raw)
                val auth = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                val route = routes.firstNotNullOfOrNull { (m, r, h) -> r.matchEntire(path)?.takeIf { m == ex.requestMethod }?.let { it to h } }
                route?.let { (m, h) -> h(Call(body, query, m.groupValues.drop(1), auth)) } ?: fail(404, "not_found", "این مسیر نیست.")
            } catch (e: Refused) {
                e.reply
            } catch (e: Exception) {
                fail(400, "bad_input", "درخواست درست نیست.")
            }
        }
        val bytes = reply.bytes ?: reply.json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    // ---------- e-mail codes ----------
    private fun sendCode(purpose: String, phone: String, email: String) {
        val code = (100000 + random.nextInt(900000)).toString()
        codes["$purpose:$phone"] = code to clock() + 10 * 60_000L
        mailbox += email to code
        println("[MalyaarServer mail] to=$email code=$code ($purpose)")
    }

    private fun checkCode(purpose: String, phone: String, code: String) {
        val (want, until) = codes["$purpose:$phone"]?.takeIf { it.second > clock() }
            ?: refuse(400, "code_expired", "کد کهنه شد — کد تازه بخواه.")
        if (want != code) refuse(400, "wrong_code", "کد درست نیست — دوباره بزن.")
        codes.remove("$purpose:$phone")
    }

    private fun masked(email: String) = email.substringBefore("@").take(1) + "***@" + email.substringAfter("@")

    private fun hash(a: Account, password: String) =
        MessageDigest.getInstance("SHA-256").digest("${a.id}:${a.phone}:$password".toByteArray()).joinToString("") { "%02x".format(it) }

    private fun checkPassword(a: Account, password: String) {
        if (a.passwordHash == null) refuse(400, "no_password", "این حساب هنوز رمز ندارد.")
        if (a.passwordHash != hash(a, password)) refuse(401, "wrong_password", "رمز اشتباه است — دوباره بزن.")
    }

    /** Registers the device, opens a session and answers what VerifyOut reads. */
    private fun signIn(a: Account, deviceId: String, label: String): Reply {
        a.devices.getOrPut(deviceId) { Device(deviceId, label) }.apply { this.label = label; revoked = false; lastSeen = isoUtc(clock()) }
        val t = token()
        sessions[t] = a.id to deviceId
        return ok("token" to t, "has_password" to (a.passwordHash != null),
            "account" to JSONObject().put("phone", a.phone).put("email", a.email),
            "shops" to JSONArray(shops.values.filter { it.accountId == a.id }.map { it.shopJson() }))
    }

    private fun knownDevice(a: Account, deviceId: String) = a.devices[deviceId]?.revoked == false

    // ---------- sealed backups ----------
    private fun keyFor(pin: String, salt: ByteArray) = SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(PBEKeySpec(pin.toCharArray(), salt, 60_000, 256)).encoded, "AES")

    private fun seal(data: JSONObject, pin: String): JSONObject {
        val salt = ByteArray(16).also(random::nextBytes); val iv = ByteArray(12).also(random::nextBytes)
        val c = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, keyFor(pin, salt), GCMParameterSpec(128, iv)) }
        val b64 = Base64.getEncoder()
        return JSONObject().put("format", "malyaar-backup-1").put("kdf", "PBKDF2WithHmacSHA256").put("iterations", 60_000)
            .put("salt", b64.encodeToString(salt)).put("iv", b64.encodeToString(iv))
            .put("data", b64.encodeToString(c.doFinal(data.toString().toByteArray()))).put("created_at", isoUtc(clock()))
    }

    private fun unseal(blob: JSONObject, pin: String): JSONObject? = try {
        val d = Base64.getDecoder()
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, keyFor(pin, d.decode(blob.getString("salt"))), GCMParameterSpec(128, d.decode(blob.getString("iv"))))
        JSONObject(String(c.doFinal(d.decode(blob.getString("data")))))
    } catch (e: Exception) { null }

    init {
        http.createContext("/") { handle(it) }
        val api = "/api/v1"

        // ----- accounts -----
        on("POST", "$api/auth/otp/request") { c ->
            val phone = c.body.getString("phone"); val email = c.body.getString("email")
            if (phone.isBlank() || "@" !in email) refuse(400, "bad_input", "ایمیل معتبر وارد کنید")
            sendCode("otp", phone, accountByPhone(phone)?.email ?: email)
            ok("message_fa" to "کد به ایمیلت رفت.")
        }
        on("POST", "$api/auth/otp/verify") { c ->
            val phone = c.body.getString("phone")
            checkCode("otp", phone, c.body.getString("code"))
            val a = accountByPhone(phone) ?: Account(ids(), phone, c.body.getString("email")).also { accounts[it.id] = it }
            signIn(a, c.body.getString("device_id"), c.body.optString("device_label"))
        }
        on("POST", "$api/auth/password/login") { c ->
            val a = accountByPhone(c.body.getString("phone")) ?: refuse(404, "not_found", "این شماره حساب ندارد.")
            checkPassword(a, c.body.getString("password"))
            val device = c.body.getString("device_id")
            if (knownDevice(a, device)) signIn(a, device, c.body.optString("device_label")).also { it.json!!.put("status", "ok") }
            else {
                sendCode("login", a.phone, a.email)
                ok("status" to "code_required", "email_masked" to masked(a.email), "message_fa" to "گوشی تازه است — کدی که به ایمیلت رفت را بزن.")
            }
        }
        on("POST", "$api/auth/password/login/verify") { c ->
            val a = accountByPhone(c.body.getString("phone")) ?: refuse(404, "not_found", "این شماره حساب ندارد.")
            checkCode("login", a.phone, c.body.getString("code"))
            signIn(a, c.body.getString("device_id"), c.body.optString("device_label"))
        }
        on("POST", "$api/auth/password/set") { c ->
            val a = c.auth(); val pw = c.body.getString("password")
            if (a.passwordHash != null) {
                if (c.body.isNull("old_password")) refuse(409, "has_password", "این حساب رمز دارد — رمز قبلی را هم بده.")
                checkPassword(a, c.body.getString("old_password"))
            }
            if (pw.length < 8) refuse(400, "bad_input", "رمز دست‌کم ۸ حرف باشد.")
            a.passwordHash = hash(a, pw)
            ok("message_fa" to "رمز ثبت شد.")
        }
        on("POST", "$api/auth/password/check") { c -> checkPassword(c.auth(), c.body.getString("password")); ok("message_fa" to "درست است.") }
        on("POST", "$api/auth/password/forgot") { c ->
            val a = accountByPhone(c.body.getString("phone")) ?: refuse(404, "not_found", "این شماره حساب ندارد.")
            sendCode("reset", a.phone, a.email)
            ok("message_fa" to "کد به ${masked(a.email)} رفت.")
        }
        on("POST", "$api/auth/password/reset") { c ->
            val a = accountByPhone(c.body.getString("phone")) ?: refuse(404, "not_found", "این شماره حساب ندارد.")
            checkCode("reset", a.phone, c.body.getString("code"))
            val pw = c.body.getString("password")
            if (pw.length < 8) refuse(400, "bad_input", "رمز دست‌کم ۸ حرف باشد.")
            a.passwordHash = hash(a, pw)
            ok("wrapped_key_blob" to a.recoveryBlob)
        }
        on("POST", "$api/auth/recovery-blob") { c -> c.auth().recoveryBlob = c.body.getString("blob"); ok("message_fa" to "ذخیره شد.") }

        // Google sign-in stand-in: the consent page takes the Gmail address the user types.
        on("POST", "$api/auth/google/start") { c ->
            val state = token()
            googleTickets[state] = Triple(c.body.getString("device_id"), c.body.optString("device_label"), null)
            ok("state" to state, "auth_url" to "$baseUrl$api/auth/google/consent?state=$state")
        }
        on("GET", "$api/auth/google/consent") { c ->
            val state = c.query["state"] ?: ""
            val t = googleTickets[state] ?: refuse(404, "unknown_state", "این ورود کهنه شده.")
            val email = c.query["email"]
            // Any non-blank text is taken as the Google address, with no password and no check
            // that such an account exists, whereas Google only hands back an address after the
            // user has signed in to that account.
            if (email.isNullOrBlank()) html("<form><input type=hidden name=state value=\"$state\"><input name=email placeholder=gmail><button>ورود</button></form>")
            else { googleTickets[state] = t.copy(third = email); html("گوگل تایید شد — برگرد به برنامه.") }
        }
        on("POST", "$api/auth/google/result") { c ->
            val state = c.body.getString("state")
            val (device, label, email) = googleTickets[state] ?: refuse(404, "unknown_state", "این ورود کهنه شده — از اول بگو.")
            if (email == null) return@on ok("status" to "pending")
            googleTickets.remove(state)
            val a = accounts.values.firstOrNull { it.googleEmail == email || it.email == email }
            when {
                a == null -> token().let { lt ->
                    linkTokens[lt] = email
                    ok("status" to "needs_phone", "google_email" to email, "link_token" to lt, "message_fa" to "این جیمیل هنوز حساب ندارد.")
                }
                a.passwordHash != null && !knownDevice(a, device) -> {
                    sendCode("login", a.phone, a.email)
                    ok("status" to "code_required", "phone" to a.phone, "email_masked" to masked(a.email), "message_fa" to "گوشی تازه است — با رمز و کد ایمیلی وارد شو.")
                }
                else -> signIn(a, device, label).also { it.json!!.put("status", "ready") }
            }
        }
        on("POST", "$api/auth/google/link") { c ->
            val email = linkTokens.remove(c.body.getString("link_token")) ?: refuse(404, "unknown_state", "این پیوند کهنه شده.")
            c.auth().googleEmail = email
            ok("message_fa" to "ورود با گوگل به حساب شما وصل شد")
        }
        on("GET", "$api/devices") { c ->
            ok("devices" to JSONArray(c.auth().devices.values.map {
                JSONObject().put("device_id", it.id).put("device_label", it.label).put("revoked", if (it.revoked) 1 else 0).put("last_seen", it.lastSeen)
            }))
        }
        on("POST", "$api/devices/revoke") { c ->
            val a = c.auth(); val id = c.body.getString("device_id")
            (a.devices[id] ?: refuse(404, "not_found", "این دستگاه نیست.")).revoked = true
            sessions.entries.removeAll { it.value == a.id to id }
            ok("message_fa" to "دستگاه بیرون شد.")
        }
        on("POST", "$api/account/delete") { c ->
            val a = c.auth(); checkPassword(a, c.body.getString("password"))
            accounts.remove(a.id); shops.values.removeAll { it.accountId == a.id }; sessions.values.removeAll { it.first == a.id }
            ok("message_fa" to "حساب پاک شد.")
        }
        on("GET", "$api/subscription") { c ->
            val a = c.auth(); val on = active(a)
            ok("plan" to a.plan, "plan_until" to (a.planUntil?.let(::isoUtc) ?: ""), "active" to on,
                "price_afn" to if (a.plan == "premium") 250 else 99, "device_limit" to 3, "shop_limit" to 1,
                "brain_cap" to brainCap(a), "brain_used" to (a.brainUsed[isoUtc(clock()).take(7)] ?: 0), "is_owner" to a.owner,
                "has_password" to (a.passwordHash != null), "bundle_active" to false, "bundle_until" to "",
                "effective_plan" to if (on) a.plan else "")
        }

        // ----- shops -----
        on("POST", "$api/shops") { c ->
            val a = c.auth()
            val s = ShopBooks(ids(), a.id, JSONObject().put("name", c.body.getString("name")).put("kind", c.body.optString("kind", "دکان"))
                .put("agent_name", c.body.optString("agent_name")).put("owner_name", c.body.optString("owner_name")))
            s.seedShelves(ids)
            shops[s.id] = s
            // A new shop starts the account's 7-day trial on the simple plan, once.
            if (a.planUntil == null) { a.plan = "simple"; a.planUntil = clock() + 7 * ShopBooks.DAY }
            ok("id" to s.id)
        }
        on("GET", "$api/rates") { c -> c.auth(); ok("rates" to JSONArray(rates.values.toList())) }
        on("GET", "$api/shops/(\\d+)/zakat") { c ->
            val s = c.shop()
            if (!premium(c.account)) refuse(403, "premium_only", "زکات در پریمیوم است.")
            Reply(200, s.zakat())
        }
        on("GET", "$api/shops/(\\d+)/reports") { c ->
            val s = c.shop(); val range = c.query["range"] ?: "7d"
            val days = Regex("(\\d+)d").matchEntire(range)?.groupValues?.get(1)?.toInt() ?: refuse(400, "bad_input", "بازه درست نیست.")
            if (range != "7d" && range != "30d" && !premium(c.account)) refuse(403, "premium_only", "این گزارش در پریمیوم است.")
            Reply(200, s.report(range, days, clock()))
        }
        on("POST", "$api/shops/(\\d+)/sync") { c ->
            val s = c.shop()
            if (!active(c.account)) unpaid()
            val records = c.body.getJSONArray("records")
            ok("results" to JSONArray((0 until records.length()).map { s.apply(records.getJSONObject(it), ids, tick()) }))
        }
        on("GET", "$api/shops/(\\d+)/download") { c -> Reply(200, c.shop().snapshot()) }
        on("GET", "$api/shops/(\\d+)/shelves") { c ->
            ok("shelves" to JSONArray(c.shop().tables.getValue("shelves").filter { it.optInt("is_deleted") == 0 }))
        }
        on("POST", "$api/shops/(\\d+)/sales") { c ->
            val s = c.shop(); if (!active(c.account)) unpaid()
            val r = s.apply(JSONObject().put("table", "sales").put("op", "create").put("client_ref", c.body.optString("client_ref"))
                .put("data", c.body), ids, tick())
            ok("sale_id" to r.getLong("server_id"))
        }
        on("POST", "$api/shops/(\\d+)/customers/(\\d+)/nasya") { c ->
            val s = c.shop(); if (!active(c.account)) unpaid()
            val customer = s.tables.getValue("customers").firstOrNull { it.optLong("id") == c.groups[1].toLong() }
                ?: refuse(404, "not_found", "این مشتری نیست.")
            val r = s.apply(JSONObject().put("table", "nasya_entries").put("op", "create").put("client_ref", c.body.optString("client_ref"))
                .put("data", JSONObject(c.body.toString()).put("customer_ref", customer.optString("client_ref"))), ids, tick())
            if (r.optString("status") == "error") refuse(400, "bad_input", "ثبت نشد.") else Reply(200, r)
        }
        on("POST", "$api/shops/(\\d+)/backup") { c -> Reply(200, seal(c.shop().snapshot(), c.body.getString("pin"))) }

        // ----- Drive: the consent page is a stand-in; backups live in Drive's own store -----
        on("POST", "$api/drive/oauth/start") { c ->
            val t = token(); driveTickets[t] = c.auth().id
            ok("auth_url" to "$baseUrl$api/drive/oauth/consent?ticket=$t")
        }
        on("GET", "$api/drive/oauth/consent") { c ->
            val a = driveTickets.remove(c.query["ticket"] ?: "")?.let { accounts[it] } ?: refuse(404, "unknown_state", "این پیوند کهنه شده.")
            // Links Drive at once to the account's Google-linked address, or else its sign-up
            // e-mail, with no page to choose an account or approve access, whereas Google's
            // consent screen lets the user pick the Google account and grant access first.
            a.driveEmail = a.googleEmail ?: a.email
            html("Drive وصل شد — برگرد به برنامه.")
        }
        on("GET", "$api/drive/status") { c ->
            val a = c.auth()
            val last = driveStore.filterKeys { a.driveEmail != null && it.startsWith("${a.driveEmail}/") }.values.maxOfOrNull { it.optString("created_at") }
            ok("connected" to (a.driveEmail != null), "google_email" to (a.driveEmail ?: ""), "last_backup_at" to (last ?: ""))
        }
        on("POST", "$api/drive/backup") { c ->
            val a = c.auth()
            val drive = a.driveEmail ?: refuse(400, "drive_not_connected", "گوگل وصل نیست.")
            val s = shops[c.body.optLong("shop_id")]?.takeIf { it.accountId == a.id } ?: refuse(404, "not_found", "این دکان پیدا نشد.")
            // The sealed backup is held only in this process's map, so it is lost when the server
            // stops, whereas a file saved to Google Drive stays there.
            driveStore["$drive/${s.id}"] = seal(s.snapshot(), c.body.getString("pin"))
            ok("message_fa" to "پشتیبان در Drive خودت ذخیره شد.")
        }
        on("POST", "$api/drive/restore") { c ->
            val a = c.auth()
            val drive = a.driveEmail ?: refuse(400, "drive_not_connected", "گوگل وصل نیست.")
            val s = shops[c.body.optLong("shop_id")]?.takeIf { it.accountId == a.id } ?: refuse(404, "not_found", "این دکان پیدا نشد.")
            val blob = driveStore["$drive/${s.id}"] ?: refuse(404, "drive_no_backup", "در Drive پشتیبانی نیست.")
            if (!active(a)) unpaid()
            val snapshot = unseal(blob, c.body.optString("pin")) ?: refuse(400, "wrong_pin", "رمز پشتیبان درست نیست.")
            if (!c.body.optBoolean("confirm_replace") && !s.isEmpty()) refuse(409, "confirm_replace", "داده‌ی دکان عوض می‌شود — اول تایید کن.")
            s.restore(snapshot)
            ok("message_fa" to "پشتیبان برگردانده شد.")
        }
        on("POST", "$api/drive/disconnect") { c -> c.auth().driveEmail = null; ok("message_fa" to "گوگل قطع شد.") }

        // ----- brain: a plain stand-in reply, a real monthly counter -----
        on("POST", "$api/brain/chat") { c ->
            val a = c.auth()
            if (!premium(a)) refuse(403, "premium_only", "گفت‌وگو در پریمیوم است.")
            val month = isoUtc(clock()).take(7); val used = a.brainUsed[month] ?: 0; val cap = brainCap(a)
            if (used >= cap) refuse(429, "cap_reached", "سهم این ماه تمام شد.")
            a.brainUsed[month] = used + 1
            ok("reply" to "پیامت رسید: «${c.body.getString("text")}». دستیار این سرور جواب دیگری ندارد.",
                "used" to used + 1, "cap" to cap, "left" to cap - used - 1)
        }
        on("GET", "$api/brain/usage") { c ->
            val a = c.auth(); val used = a.brainUsed[isoUtc(clock()).take(7)] ?: 0
            ok("used" to used, "cap" to brainCap(a), "left" to brainCap(a) - used)
        }

        // ----- billing: recorded and listed, never paid -----
        on("GET", "$api/packs") { _ -> Reply(200, JSONObject(packsToJson(FALLBACK_PACKS))) }
        on("GET", "$api/subscription/methods") { c ->
            c.auth()
            ok("hesabpay_number" to "0700000001", "atomapay_number" to "0700000002", "cash_number" to "0700000002",
                "hesabpay_available" to true, "atomapay_available" to true)
        }
        on("POST", "$api/subscription/payments") { c ->
            val a = c.auth()
            val pack = FALLBACK_PACKS.firstOrNull { it.plan == c.body.getString("plan") && it.months == c.body.getInt("months") }
                ?: refuse(400, "bad_input", "این پک نیست.")
            val p = JSONObject().put("payment_id", ids()).put("account_id", a.id).put("plan", pack.plan).put("months", pack.months)
                .put("amount_afn", pack.priceAfn).put("method", c.body.getString("method")).put("status", "pending")
                .put("status_fa", "در انتظار").put("reference", "").put("reject_reason", "").put("created_at", isoUtc(clock()))
                .put("has_receipt", false)
            payments += p
            ok("payment" to p, "message_fa" to "پول را بفرستید، اسکرین‌شات رسید را بفرستید، تا ۲۴ ساعت صبر کنید تا تایید شود.")
        }
        on("GET", "$api/subscription/payments") { c -> val a = c.auth(); ok("payments" to JSONArray(payments.filter { it.optLong("account_id") == a.id })) }
        on("GET", "$api/subscription/receipts") { c ->
            val mine = payments.filter { it.optLong("account_id") == c.auth().id }.map { it.optLong("payment_id") }
            ok("receipts" to JSONArray(receipts.filter { it.optLong("payment_id") in mine }))
        }
        on("POST", "$api/subscription/payments/(\\d+)/receipts") { c ->
            val a = c.auth()
            val p = payments.firstOrNull { it.optLong("payment_id") == c.groups[0].toLong() && it.optLong("account_id") == a.id }
                ?: refuse(404, "not_found", "این پرداخت نیست.")
            val r = JSONObject().put("receipt_id", ids()).put("payment_id", p.optLong("payment_id"))
                .put("filename", c.body.optString("filename")).put("mime", c.body.optString("mime")).put("status", "pending")
                .put("reference", c.body.optString("reference")).put("sender_number", c.body.optString("sender_number"))
            if (!c.body.isNull("image_b64")) receiptImages[r.getLong("receipt_id")] = Base64.getDecoder().decode(c.body.getString("image_b64"))
            receipts += r
            p.put("has_receipt", true).put("reference", c.body.optString("reference"))
            ok("receipt" to r)
        }
        on("GET", "$api/admin/payments/pending") { c ->
            c.owner()
            ok("payments" to JSONArray(payments.filter { it.optString("status") == "pending" }.map { p ->
                JSONObject(p.toString()).put("account_phone", accounts[p.optLong("account_id")]?.phone ?: "")
                    .put("shopkeeper_id", p.optLong("account_id").toString())
                    .put("receipts", JSONArray(receipts.filter { it.optLong("payment_id") == p.optLong("payment_id") }))
            }))
        }
        on("GET", "$api/admin/payments/(\\d+)/receipts/(\\d+)/image") { c ->
            c.owner()
            val r = receipts.firstOrNull { it.optLong("receipt_id") == c.groups[1].toLong() && it.optLong("payment_id") == c.groups[0].toLong() }
            val image = r?.let { receiptImages[it.getLong("receipt_id")] } ?: refuse(404, "not_found", "عکس رسید نیست.")
            Reply(200, bytes = image, type = r.optString("mime"))
        }
        val unpaidOnly = { c: Call -> c.owner(); fail(403, "billing_unavailable", "تایید پرداخت روی این سرور بسته است — پرداخت ثبت ماند.") }
        on("POST", "$api/admin/confirm-pack", unpaidOnly)
        on("POST", "$api/admin/payments/(\\d+)/confirm", unpaidOnly)
        on("POST", "$api/admin/payments/(\\d+)/receipts/(\\d+)/confirm", unpaidOnly)
        on("POST", "$api/admin/payments/(\\d+)/reject") { c ->
            c.owner()
            val p = payments.firstOrNull { it.optLong("payment_id") == c.groups[0].toLong() } ?: refuse(404, "not_found", "این پرداخت نیست.")
            p.put("status", "rejected").put("status_fa", "رد شد").put("reject_reason", c.body.optString("reason"))
            ok("message_fa" to "رد شد.")
        }

        // ----- feedback (FeedbackApi's paths) -----
        val fb = "/api/malyaar-feedback/api/v1/feedback"
        on("POST", fb) { c ->
            if (c.body.optString("text").isBlank() || c.body.optString("type").isBlank()) refuse(400, "bad_input", "پیام خالی است.")
            val id = "fb-${ids()}"
            val t = JSONObject().put("id", id).put("type", c.body.getString("type")).put("text", c.body.getString("text"))
                .put("shop_id", c.body.optString("shop_id")).put("contact", c.body.optString("contact")).put("status", "forwarded")
                .put("answer", "").put("lookup_key", token()).put("created_at", isoUtc(clock()))
            feedback[id] = t
            ok("id" to id, "status" to "forwarded", "answer" to "", "lookup_key" to t.getString("lookup_key"))
        }
        on("GET", "$fb/([^/]+)") { c ->
            val t = feedback[c.groups[0]]?.takeIf { it.getString("lookup_key") == c.token } ?: refuse(404, "not_found", "این پیام پیدا نشد.")
            ok("id" to t.getString("id"), "type" to t.getString("type"), "status" to t.getString("status"),
                "answer" to t.getString("answer"), "created_at" to t.getString("created_at"))
        }
    }

    companion object {
        /** The chat's monthly cap on the simple plan (SubscriptionInfo's default) and on premium. */
        const val BRAIN_CAP = 300
        const val PREMIUM_BRAIN_CAP = 2_000

        /** Starts a server on a free loopback port and points [ServerConfig] at it. */
        fun startLocal(): MalyaarServer = MalyaarServer().start().also { ServerConfig.baseUrl = it.baseUrl }
    }
}

/** Runs the server on its own: `main [port]` (default 8080). */
fun main(args: Array<String>) {
    val s = MalyaarServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("MalYaar stand-in server at ${s.baseUrl}")
}
