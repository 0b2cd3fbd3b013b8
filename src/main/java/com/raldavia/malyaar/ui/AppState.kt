package com.raldavia.malyaar.ui

import android.content.Context
import android.os.Build
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.raldavia.malyaar.data.DbCrypto
import com.raldavia.malyaar.data.LocalDb
import com.raldavia.malyaar.data.SecureStore
import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.data.SubscriptionInfo
import com.raldavia.malyaar.data.shopTypeByName
import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.net.MalyaarApi
import com.raldavia.malyaar.net.SyncManager
import com.raldavia.malyaar.voice.VoiceBrain
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Central app state & navigation holder.
 * Keeps screens dumb: they read state + call actions here.
 */
class AppState(
    val context: Context,
    val scope: CoroutineScope,
) {
    /** Hook used to start a runtime permission request. */
    var requestPermission: ((permission: String, onGranted: () -> Unit) -> Unit)? = null

    /** DB-at-rest encryption key — lives only in memory while unlocked. */
    private var unlockedKey: ByteArray? = null
    /** Local encrypted DB; its key is supplied lazily by dbKey(). */
    val db: LocalDb = LocalDb(context) { dbKey() }

    /** Secure token + prefs store. */
    val secure: SecureStore = SecureStore(context)

    /** HTTP client; bearer read lazily so it picks up the login token. */
    val api: MalyaarApi = MalyaarApi { secure.token }

    /** Sync engine + voice brain; both consult the expiry gate. */
    val sync: SyncManager = SyncManager(context, db, api) { isExpired() }
    val brain: VoiceBrain = VoiceBrain(context, db, secure, api, sync, scope) { isExpired() }

    val nav = mutableStateListOf<Screen>()

    /** Active shop; null until selected. */
    var shop by mutableStateOf<Shop?>(null)
        private set
    val serverShopId: Long? get() = shop?.serverId
    var shopType by mutableStateOf(shopTypeByName("خوراکه‌فروشی"))
        private set

    // Sync + subscription gate.
    var subscription by mutableStateOf<SubscriptionInfo?>(null); internal set
    var online by mutableStateOf(false); internal set
    var pendingSync by mutableStateOf(0); internal set
    /** Bumped after a local write that screens reading the db while they compose must show. */
    var dataVersion by mutableStateOf(0); private set
    fun bump() { dataVersion++ }

    /** Unlocked this session? */
    var authUnlocked by mutableStateOf(false)

    /** DB-at-rest gate: true = locked, shows the unlock screen first. */
    var dbLocked by mutableStateOf(true)
    var dbError by mutableStateOf<String?>(null)

    /** Days left on a trial subscription. */
    var trialDaysLeft by mutableStateOf<Int?>(null)

    /** App-lock gate: set on resume once the auto-lock timeout has elapsed. */
    var appLocked by mutableStateOf(false)

    /** Forgot-password wizard flag. */
    var showForgotPassword by mutableStateOf(false)

    /** Auth gate shown before a protected action runs. */
    var showAuthGate by mutableStateOf(false)
    private var authGateAction: (() -> Unit)? = null

    init {
        // Prepare the Vosk model in the background.
        scope.launch(Dispatchers.IO) { try { brain.vosk.ensureModelReady() } catch (_: Exception) {} }
        // Show last-known subscription instantly (expiry shown before network).
        secure.getPref("sub_active")?.let { act ->
            subscription = SubscriptionInfo(
                plan = secure.getPref("sub_plan") ?: "simple",
                planUntil = secure.getPref("sub_plan_until") ?: "",
                active = act == "1",
            )
        }
    }

    /** Signup wizard state (accumulated across Onboarding steps). */
    val onboarding = OnboardingData()

    /** The account's shops from the last login; loadLocalShop adopts the first when this phone has none. */
    internal var accountShops: JSONArray? = null

    /** Stable random per-install device id. */
    val deviceId: String = run {
        val key = "device_id"
        // Generated once and persisted on first read; later reads return the stored value.
        secure.getPref(key) ?: UUID.randomUUID().toString().also { secure.putPref(key, it) }
    }
    val deviceLabel: String = "${Build.MANUFACTURER} ${Build.MODEL}"

    var googleLinkMessage by mutableStateOf<String?>(null); internal set

    /** True when the subscription is inactive or past its planUntil. */
    fun isExpired(): Boolean =
        subscription?.let { !it.active || planUntilPassed(it.planUntil) } ?: false

    /**
     * Recomputed on each read, so it follows subscription changes and the clock.
     */
    val readOnly: Boolean get() = isExpired()

    /** Parses an ISO-8601 instant (Z or numeric offset) into epoch microseconds. */
    private fun parseIsoInstantMicros(s: String): Long {
        // Accepts only a full date-time with 'T', optional fraction of 1 to 9 digits, and either
        // 'Z' or a numeric offset (+HH, +HHMM, +HH:MM or +HH:MM:SS). Anything else throws, and
        // callers map that to null or "not passed".
        val m = Regex("^(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d{1,9}))?(Z|[+-]\\d{2}(?::?\\d{2}(?::?\\d{2})?)?)$")
            .matchEntire(s) ?: throw IllegalArgumentException("bad instant: $s")
        var year = m.groupValues[1].toInt()
        val month = m.groupValues[2].toInt()
        val day = m.groupValues[3].toInt()
        val hour = m.groupValues[4].toInt()
        val minute = m.groupValues[5].toInt()
        val second = m.groupValues[6].toInt()
        val leap = year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)
        val monthDays = when (month) {
            1, 3, 5, 7, 8, 10, 12 -> 31
            2 -> if (leap) 29 else 28
            4, 6, 9, 11 -> 30
            else -> throw IllegalArgumentException("bad instant: $s")
        }
        if (day !in 1..monthDays || hour !in 0..23 || minute !in 0..59 || second !in 0..59) {
            throw IllegalArgumentException("bad instant: $s")
        }
        // Days since the epoch from the civil date (March-based year).
        if (month <= 2) year--
        val era = (if (year >= 0) year else year - 399) / 400
        // Days from the civil date, counting years from March so Feb 29 falls at the end. For
        // 1970-01-01: year becomes 1969, era 4, yearOfEra 369, dayOfYear 306, days = 584388 +
        // 135080 - 719468 = 0.
        val yearOfEra = year - era * 400
        val dayOfYear = ((month + 9) % 12 * 153 + 2) / 5 + day - 1
        val days = era * 146097L + (yearOfEra * 365 + yearOfEra / 4 - yearOfEra / 100 + dayOfYear) - 719468L
        // The fraction is cut or padded to exactly 6 digits: ".5" gives 500000 µs, ".123456789"
        // gives 123456, and no fraction gives 0.
        val fraction = m.groupValues[7].padEnd(6, '0').take(6).ifEmpty { "0" }.toLong()
        val micros = (((days * 24 + hour) * 60 + minute) * 60 + second) * 1_000_000L + fraction
        val offset = m.groupValues[8]
        if (offset != "Z") {
            val digits = offset.substring(1).replace(":", "")
            val offHours = digits.substring(0, 2).toInt()
            val offMinutes = if (digits.length >= 4) digits.substring(2, 4).toInt() else 0
            val offSeconds = if (digits.length >= 6) digits.substring(4, 6).toInt() else 0
            if (offHours !in 0..18 || offMinutes !in 0..59 || offSeconds !in 0..59) {
                throw IllegalArgumentException("bad instant: $s")
            }
            val offMicros = ((offHours * 60L + offMinutes) * 60 + offSeconds) * 1_000_000L
            // Local time minus its offset gives UTC, so "+04:30" subtracts 4.5 h.
            // 2024-01-01T04:30:00+04:30 equals 2024-01-01T00:00:00Z.
            return micros - (if (offset[0] == '-') -offMicros else offMicros)
        }
        return micros
    }

    private fun nowMicros(): Long = System.currentTimeMillis() * 1000L

    /** Whole days in a microsecond span (seconds floored first). */
    private fun durationDays(diffMicros: Long): Int =
        ((if (diffMicros >= 0L) diffMicros / 1_000_000L else -((-diffMicros - 1L) / 1_000_000L) - 1L) / 86400L).toInt()

    /** Whole days until planUntil (never negative); null if unknown or unparsable. */
    fun daysUntilExpiry(): Int? {
        val until = subscription?.planUntil?.takeIf { it.isNotEmpty() } ?: return null
        // A negative span is reported as 0 days, so an expired plan reads as 0 rather than a
        // negative count.
        return try { val d = durationDays(parseIsoInstantMicros(until) - nowMicros()); if (d < 0) 0 else d } catch (_: Exception) { null }
    }

    private fun planUntilPassed(planUntil: String): Boolean {
        if (planUntil.isEmpty()) return false
        // An empty or unparsable planUntil never counts as passed, so expiry then depends only on
        // the active flag.
        return try { parseIsoInstantMicros(planUntil) < nowMicros() } catch (_: Exception) { false }
    }

    /**
     * Returns the days left (3 or 1) to warn about, at most once per calendar
     * day, or null.
     */
    fun expiryWarningToShow(): Int? {
        val left = daysUntilExpiry() ?: return null
        // Only the 3-day and 1-day marks warn. The other days, including 2 and 0, return null.
        if (left != 3 && left != 1) return null
        // The date key uses device local time and US digits, so the once-per-day check compares
        // stable ASCII strings.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .format(Date())
        if (secure.getPref("expiry_warn_date") == today) return null
        // The marker is written before returning, so a second call on the same day returns null
        // even if the first warning was never shown.
        secure.putPref("expiry_warn_date", today)
        return left
    }

    /**
     * Wipe the LOCAL encrypted DB + keys + secure prefs and return to
     * onboarding. IRREVERSIBLE.
     */
    fun wipeAllLocalAndLogout() {
        // DB deletion errors are ignored so prefs, keys and state are still cleared.
        try { db.closeAndDeleteFiles() } catch (_: Exception) {}
        secure.clearAll()
        unlockedKey = null
        shop = null; subscription = null
        authUnlocked = false; appLocked = false
        dbLocked = true; dbError = null; trialDaysLeft = null
        nav.clear(); nav.add(Screen.Onboarding)
    }

    /** Stored key from secure prefs, if any (may be null on first-ever run). */
    private fun storedDbKey(): ByteArray? {
        // A missing key, bad Base64 or a length other than 32 bytes all read as "no stored key".
        val b64 = secure.dbKeyB64 ?: return null
        return try {
            val k = Base64.decode(b64, Base64.NO_WRAP)
            if (k.size == 32) k else null
        } catch (_: Exception) { null }
    }

    /** DbKeyProvider: in-memory unlocked key, else stored key. Throws if locked. */
    fun dbKey(): ByteArray = unlockedKey ?: storedDbKey()
        ?: error("دیتابیس قفل است — اول وارد شو.")

    internal fun storeDbKey(key: ByteArray) {
        secure.dbKeyB64 = Base64.encodeToString(key, Base64.NO_WRAP)
    }

    /** Unlock UI: password → derive 32-byte key → store → DB connects. */
    fun unlockWithPassword(password: String) {
        // The key is stored before the flags change, so a later unlockWithStoredKey can reopen the
        // DB without the password.
        val key = DbCrypto.deriveKey(password, secure.dbSalt())
        unlockedKey = key
        storeDbKey(key)
        authUnlocked = true; dbLocked = false; dbError = null
        // Re-ensure the server recovery blob after every password unlock.
        secure.putPrefBool("recovery_blob_unsupported", false)
        ensureRecoverySetupAsync()
    }

    /** Fast path: key already stored → unlock without a password. */
    fun unlockWithStoredKey(): Boolean {
        val key = storedDbKey() ?: return false
        // Unlike the password path this leaves authUnlocked false, so requestAuth still shows the
        // auth gate.
        unlockedKey = key; dbLocked = false; dbError = null
        ensureRecoverySetupAsync()
        return true
    }

    /** Offline password check: derived key vs stored key. */
    fun verifyPasswordLocal(password: String): Boolean {
        val stored = storedDbKey() ?: return false
        return try {
            // Compares in constant time. Returns false when no key is stored or derivation throws.
            MessageDigest.isEqual(
                DbCrypto.deriveKey(password, secure.dbSalt()), stored)
        } catch (_: Exception) { false }
    }

    /** Generate the recovery secret locally and upload the wrapped key
     * blob in the background — retried on the next unlock if it fails. */
    fun ensureRecoverySetupAsync() { scope.launch(Dispatchers.IO) { ensureRecoverySetup() } }

    fun ensureRecoverySetup() {
        if (secure.getPrefBool("recovery_blob_unsupported")) return
        val key = unlockedKey ?: storedDbKey() ?: return
        // Signed-out installs skip the upload; the next unlock calls this again.
        if (secure.token == null) return // not signed in: retry later
        try {
            var secret = secure.recoverySecret
            // The secret is saved before the upload, so a retry wraps the key with the same
            // secret.
            if (secret == null) { secret = DbCrypto.newRecoverySecret(); secure.recoverySecret = secret }
            if (!secure.recoveryBlobUploaded) {
                val wrapped = DbCrypto.wrapDbKey(key, secret)
                // Only a 404 marks uploads unsupported. Other failures leave recoveryBlobUploaded
                // false so the next unlock retries.
                when (val r = api.uploadRecoveryBlob(wrapped)) {
                    is ApiResult.Ok -> secure.recoveryBlobUploaded = true
                    is ApiResult.Fail -> if (r.httpCode == 404) secure.putPrefBool("recovery_blob_unsupported", true)
                }
            }
        } catch (_: Exception) {}
    }

    /** After any password change the stored recovery blob wraps an OLD key —
     * upload a fresh one. */
    internal fun refreshRecoveryBlob() {
        if (secure.getPrefBool("recovery_blob_unsupported")) return
        try {
            // Unlike ensureRecoverySetup this never creates a secret; without one there is nothing
            // to upload.
            val secret = secure.recoverySecret ?: return
            if (secure.token == null) return
            val key = unlockedKey ?: storedDbKey() ?: return
            val wrapped = DbCrypto.wrapDbKey(key, secret)
            when (val r = api.uploadRecoveryBlob(wrapped)) {
                is ApiResult.Ok -> secure.recoveryBlobUploaded = true
                is ApiResult.Fail -> { secure.recoveryBlobUploaded = false; if (r.httpCode == 404) secure.putPrefBool("recovery_blob_unsupported", true) }
            }
        } catch (_: Exception) { secure.recoveryBlobUploaded = false }
    }

    /**
     * Close errors are ignored; the in-memory key is already dropped.
     */
    fun lockDb() { unlockedKey = null; authUnlocked = false; dbLocked = true; try { db.close() } catch (_: Exception) {} }

    /** Settings: rekey SQLCipher from the stored (or old-password) key, store new key. */
    fun changePassword(oldPassword: String, newPassword: String): Boolean {
        return try {
            val salt = secure.dbSalt()
            // oldPassword is used only when no key is stored.
            val oldKey = storedDbKey() ?: DbCrypto.deriveKey(oldPassword, salt)
            val newKey = DbCrypto.deriveKey(newPassword, salt)
            // Rekey comes before storing the key, so a rekey that throws leaves the stored key
            // matching the DB.
            db.rekey(oldKey, newKey)
            storeDbKey(newKey)
            unlockedKey = newKey
            secure.putPrefBool("recovery_blob_unsupported", false) // allow the recovery upload again
            refreshRecoveryBlob()
            true
        } catch (_: Exception) { false }
    }

    /** Outcome reported back to the "create password" gate. */
    sealed class MigrateResult {
        object Success : MigrateResult()
        /** Local PIN check / rekey failed. */
        object LocalFailed : MigrateResult()
        /** Server unreachable / refused — DB rekey was ROLLED BACK; PIN still
         *  works. */
        object ServerFailed : MigrateResult()
        /** Server already has a password — ask for the existing password.
         *  DB rekey was rolled back. */
        object ServerHasPassword : MigrateResult()
    }

    /**
     * Existing-install migration: verify PIN → SQLCipher rekey to the new
     * password → `/password/set` → on success promote to the app lock +
     * authUnlocked. Every outcome is reported to `onResult` on the main thread.
     */
    fun migrateToPassword(oldPin: String, newPassword: String, onResult: (MigrateResult) -> Unit) {
        scope.launch(Dispatchers.IO) {
            // Results are posted to the main thread because onResult drives UI.
            fun finish(r: MigrateResult) { scope.launch(Dispatchers.Main) { onResult(r) } }
            try {
                if (!secure.checkPin(oldPin)) { finish(MigrateResult.LocalFailed); return@launch }
                val salt = secure.dbSalt()
                val oldKey = DbCrypto.deriveKey(oldPin, salt)
                val newKey = DbCrypto.deriveKey(newPassword, salt) // new password as DB key
                // The DB is rekeyed before the server call, so a server failure needs the rollback
                // below.
                db.rekey(oldKey, newKey)
                when (val r = api.passwordSet(newPassword)) {
                    is ApiResult.Ok -> {
                        storeDbKey(newKey); unlockedKey = newKey
                        secure.migratePinToAppLock()
                        authUnlocked = true; dbLocked = false; dbError = null
                        secure.hasServerPassword = true // verified: /password/set succeeded
                        secure.putPrefBool("recovery_blob_unsupported", false)
                        refreshRecoveryBlob() // fresh blob wrapping the new key
                        finish(MigrateResult.Success)
                    }
                    is ApiResult.Fail -> {
                        // Rollback errors are ignored; the result still reports the server
                        // outcome.
                        try { db.rekey(newKey, oldKey) } catch (_: Exception) {} // DB back on the PIN key; the PIN still works
                        // Both "has_password" and "wrong_password" mean the account already has a
                        // server password.
                        finish(if (r.code == "has_password" || r.code == "wrong_password") MigrateResult.ServerHasPassword else MigrateResult.ServerFailed)
                    }
                }
            } catch (_: Exception) { finish(MigrateResult.LocalFailed) }
        }
    }

    /**
     * "Use existing password" path: local-only rekey from the PIN key to the
     * given password; the server password stays untouched.
     */
    fun migrateWithExistingPassword(oldPin: String, currentPassword: String): Boolean {
        return try {
            if (!secure.checkPin(oldPin)) return false
            val salt = secure.dbSalt()
            val oldKey = DbCrypto.deriveKey(oldPin, salt)
            val newKey = DbCrypto.deriveKey(currentPassword, salt)
            db.rekey(oldKey, newKey)
            storeDbKey(newKey); unlockedKey = newKey
            secure.migratePinToAppLock()
            authUnlocked = true; dbLocked = false; dbError = null
            secure.hasServerPassword = true // server already had it
            secure.putPrefBool("recovery_blob_unsupported", false)
            refreshRecoveryBlob() // fresh blob wrapping the new key
            true
        } catch (_: Exception) { false }
    }

    /** Forgot-password recovery: swap the SQLCipher key to one derived from the
     * new password, store it and upload a fresh recovery blob. */
    fun resetPasswordWithRecovery(newPassword: String, wrappedKeyBlob: String?, onDone: (Boolean, String?) -> Unit) {
        scope.launch(Dispatchers.IO) {
            ResetPasswordRecoveryCoroutine(wrappedKeyBlob, this@AppState, newPassword, onDone).invoke()
        }
    }

    fun requestAuth(action: () -> Unit) {
        // Already unlocked runs the action at once without showing the gate.
        if (authUnlocked) { action(); return }
        authGateAction = action; showAuthGate = true
    }

    fun onAuthGateSuccess() {
        authUnlocked = true; showAuthGate = false
        // The action is cleared before it runs, so a requestAuth call made inside it is not
        // overwritten.
        val action = authGateAction; authGateAction = null
        action?.invoke()
    }

    fun onAuthGateCancel() { showAuthGate = false; authGateAction = null }

    fun lockNow() { authUnlocked = false }

    /** Auto-lock bookkeeping: stamp background time on pause. */
    fun noteBackgrounded() {
        secure.appLockBackgroundedAt = System.currentTimeMillis()
    }

    /** Resume check: lock when the timeout has elapsed since backgrounding. */
    fun checkAppLockOnResume() {
        // No lock while the feature is off, signed out, or the DB is still locked (the unlock
        // screen already shows).
        if (!secure.appLockEnabled || secure.token == null || dbLocked) return
        val timeoutMs = secure.appLockTimeoutMin * 60_000L
        val at = secure.appLockBackgroundedAt
        // A timeout of 0 locks on every resume, and at == 0 (never backgrounded) also locks.
        // Timeout 5 min means 300000 ms.
        val firstLaunchOrPastTimeout = secure.appLockTimeoutMin == 0 || at == 0L || System.currentTimeMillis() - at >= timeoutMs
        if (firstLaunchOrPastTimeout) appLocked = true
    }

    /** Cache subscription for instant offline expiry checks. */
    internal fun cacheSubscription(sub: SubscriptionInfo) {
        // Stored as "1"/"0" to match the read in init.
        secure.putPref("sub_active", if (sub.active) "1" else "0")
        secure.putPref("sub_plan", sub.plan)
        secure.putPref("sub_plan_until", sub.planUntil)
    }

    private fun applySubscription(sub: SubscriptionInfo) {
        subscription = sub
        cacheSubscription(sub)
    }

    /** Pending Google link token, consumed by tryLinkPendingGoogle. */
    var pendingGoogleLinkToken: String?
        get() = secure.getPref("google_link_token")?.takeIf { it.isNotEmpty() }
        set(v) = secure.putPref("google_link_token", v ?: "")

    /** Consume the staged Google link token: link it to the account, then surface the result. */
    fun tryLinkPendingGoogle() {
        val token = pendingGoogleLinkToken ?: return
        // Cleared before the network call, so a failed link is not retried; the failure message is
        // shown instead.
        pendingGoogleLinkToken = null
        scope.launch(Dispatchers.IO) {
            when (val r = api.googleLink(token)) {
                is ApiResult.Ok -> withContext(Dispatchers.Main) { googleLinkMessage = "ورود با گوگل به حساب شما وصل شد" }
                is ApiResult.Fail -> withContext(Dispatchers.Main) { googleLinkMessage = r.messageFa }
            }
        }
    }

    fun navigate(screen: Screen) { nav.add(screen) }

    fun openCustomer(customerId: Long) = navigate(Screen.CustomerDetail(customerId))

    /**
     * The root screen is never popped.
     */
    fun back() { if (nav.size > 1) nav.removeAt(nav.lastIndex) }

    fun resetTo(screen: Screen) {
        nav.clear(); nav.add(screen)
    }

    fun updateShop(newShop: Shop?) {
        shop = newShop
        // Shown as the default kind when no shop is selected.
        shopType = shopTypeByName(newShop?.kind ?: "خوراکه‌فروشی")
        newShop?.let { db.setSetting("current_shop_id", it.id.toString()) }
    }

    fun loadLocalShop() {
        val savedId = db.getSetting("current_shop_id")?.toLongOrNull()
        val savedShop = if (savedId != null) db.getShop(savedId) else null
        // A saved id whose shop no longer exists falls back to the first shop.
        // With no shop on this phone, the account that just logged in has its first shop adopted.
        val shop = savedShop ?: db.listShops().firstOrNull()
            ?: accountShops?.optJSONObject(0)?.let { db.getShop(adoptShop(this, it)) }
        accountShops = null
        shop?.let { updateShop(it) }
    }

    /**
     * Probe + sync: probe connectivity, create the active shop server-side
     * if needed, flush the offline outbox, pull subscription + rates.
     */
    fun refreshOnline() {
        scope.launch(Dispatchers.IO) {
            val ok = sync.isOnline()
            withContext(Dispatchers.Main) { RefreshOnlineFlagAction(this@AppState, ok)() }
            if (!ok) {
                // Offline only the pending count is refreshed; subscription and rates keep their
                // cached values.
                withContext(Dispatchers.Main) { RefreshOnlinePendingSyncAction(this@AppState)() }
                return@launch
            }
            // Ensure the active shop exists server-side.
            shop?.let { s ->
                if (s.serverId == null) {
                    val r = api.createShop(s.name, s.kind, s.agentName, s.ownerName)
                    if (r is ApiResult.Ok) {
                        db.updateShopServerId(s.id, r.value)
                        // Reselecting from the DB picks up the new serverId, so serverShopId is
                        // non-null afterwards.
                        withContext(Dispatchers.Main) { RefreshOnlineShopAction(this@AppState, s)() }
                    }
                }
            }
            // Re-read after the possible update above; the earlier snapshot may still lack
            // serverId.
            val current = shop
            val sid = current?.serverId
            if (current != null && sid != null) {
                // Queue the shop's unsynced records for the server shop.
                sync.migrateUnsyncedToOutbox(current.id, sid)
            }
            sync.syncAll()
            withContext(Dispatchers.Main) { RefreshOnlinePendingSyncRefreshAction(this@AppState)() }
            val sub = api.subscriptionStatus()
            if (sub is ApiResult.Ok) {
                // Applying also caches it, so the next cold start shows this state offline.
                withContext(Dispatchers.Main) { RefreshOnlineSubscriptionAction(this@AppState, sub)() }
            }
            // Cache the latest rates for offline use.
            val rates = api.getRates()
            if (rates is ApiResult.Ok) {
                rates.value.forEach { db.saveRate(it) }
            }
        }
    }

    /** Refresh just the subscription gate. */
    fun refreshSubscription() {
        scope.launch(Dispatchers.IO) {
            val sub = api.subscriptionStatus()
            if (sub is ApiResult.Ok) {
                withContext(Dispatchers.Main) { applySubscription(sub.value) }
            }
        }
    }

    /** Days left until a trial's plan_until; null if invalid. */
    internal fun trialDaysLeftFrom(planUntil: String): Int? = try {
        // Clamped to 0 like daysUntilExpiry; an unparsable value gives null.
        val d = durationDays(parseIsoInstantMicros(planUntil) - nowMicros())
        if (d < 0) 0 else d
    } catch (_: Exception) { null }

    /**
     * Create the server shop from the onboarding wizard data, cache it locally,
     * and move to the app. Falls back to local-only when offline (sync later
     * via refreshOnline).
     */
    fun createShopAfterSignup(onDone: (Boolean, String?) -> Unit) {
        scope.launch(Dispatchers.IO) {
            // The custom kind is used only for the "other" choice, falling back to "دکان" when
            // left blank.
            val kind = if (onboarding.shopKind == "دیگر (خودش بنویسد)") onboarding.shopKindCustom.ifEmpty { "دکان" } else onboarding.shopKind
            val agent = "حساب‌دار"
            var serverId: Long? = null
            var networkError: String? = null
            if (sync.isOnline()) {
                when (val r = api.createShop(onboarding.shopName, kind, agent, onboarding.ownerName)) {
                    is ApiResult.Ok -> serverId = r.value
                    is ApiResult.Fail -> networkError = r.messageFa
                }
            }
            val localId = db.insertShop(
                Shop(
                    serverId = serverId, name = onboarding.shopName, kind = kind,
                    kindCustom = onboarding.shopKindCustom, province = onboarding.province,
                    area = onboarding.area, businessMode = onboarding.businessMode,
                    agentName = agent, ownerName = onboarding.ownerName,
                )
            )
            // Default shelves + envelopes.
            db.seedShelves(localId); db.seedEnvelopes(localId)
            // The shop was inserted just above, so the lookup is expected to succeed.
            val fresh = db.getShop(localId)!!
            withContext(Dispatchers.Main) {
                updateShop(fresh)
                // a new shop starts a 7-day trial on the simple plan; the server's status
                // (refreshOnline) replaces this count with its own planUntil
                trialDaysLeft = 7
                if (fresh.serverId != null) {
                    onDone(true, null)
                } else {
                    // false means no server id yet; the local shop is still created and selected.
                    // The message is empty when offline rather than a server error.
                    onDone(false, networkError ?: "")
                }
            }
        }
    }

}

internal class RefreshSubscriptionAction(
    private val state: AppState,
    private val result: ApiResult<SubscriptionInfo>
) {
    @Suppress("UNCHECKED_CAST")
    operator fun invoke() {
        // Needs an Ok result or the cast throws; trial days are not recomputed.
        val r = result as ApiResult.Ok<SubscriptionInfo>
        state.subscription = r.value
        state.cacheSubscription(r.value)
    }
}

internal class RefreshOnlineFlagAction(
    private val state: AppState,
    private val on: Boolean
) {
    operator fun invoke() {
        // Overwrites the online flag with the value captured at construction.
        state.online = on
    }
}

internal class RefreshOnlinePendingSyncAction(
    private val state: AppState
) {
    operator fun invoke() {
        // Recounts from db each time rather than adjusting the old count.
        state.pendingSync = state.db.pendingSyncCount()
    }
}

internal class RefreshOnlinePendingSyncRefreshAction(
    private val state: AppState
) {
    operator fun invoke() {
        // Same recount as RefreshOnlinePendingSyncAction; the count always comes from db.
        state.pendingSync = state.db.pendingSyncCount()
    }
}

/**
 * Reloads the shop from the local DB.
 */
internal class RefreshOnlineShopAction(
    private val state: AppState,
    private val localShop: Shop
) {
    operator fun invoke() {
        // Only localShop's id is used; the shop itself comes from db.
        state.updateShop(state.db.getShop(localShop.id))
    }
}

internal class RefreshOnlineSubscriptionAction(
    private val state: AppState,
    private val result: ApiResult<SubscriptionInfo>
) {
    @Suppress("UNCHECKED_CAST")
    operator fun invoke() {
        // Caller must pass an Ok result, or this cast throws.
        val r = result as ApiResult.Ok<SubscriptionInfo>
        state.subscription = r.value
        state.cacheSubscription(r.value)
        // Days left follow the server's planUntil in the fresh value.
        state.trialDaysLeft = state.trialDaysLeftFrom(r.value.planUntil)
        state.secure.hasServerPassword = r.value.hasPassword
    }
}
