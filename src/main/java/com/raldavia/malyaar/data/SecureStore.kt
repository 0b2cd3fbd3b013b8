/*
 * Keeps the app's small persistent state in two private SharedPreferences files. One file holds
 * values encrypted with an AES-GCM key from the Android Keystore, plus salted PIN hashes; the
 * other holds unencrypted flags and strings. String secrets go through putSecret and getSecret,
 * which encrypt under a single keystore key created on first use, and the typed properties wrap
 * those calls. Two independent PINs, for the database and for app lock, each keep a salt, a hash,
 * a fail counter and a lockout time. A successful check upgrades an older SHA-256 hash to PBKDF2,
 * and migratePinToAppLock moves a PBKDF2 database PIN to the app-lock keys.
 */
package com.raldavia.malyaar.data

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec

class SecureStore(context: Context) {

    /**
     * Holds the ciphertexts from putSecret, the PIN salts, hashes and counters, and the database
     * salt.
     */
    private val prefs =
        context.getSharedPreferences("malyaar_secure", Context.MODE_PRIVATE)
    /**
     * Holds unencrypted flags and free-form strings; clearAll wipes it together with prefs.
     */
    private val plain =
        context.getSharedPreferences("malyaar_prefs", Context.MODE_PRIVATE)

    // ---------- Keystore AES-GCM ----------

    private fun masterKey(): SecretKey {
        // Loading with null parameters opens the AndroidKeyStore provider; the keystore is
        // reopened on every call rather than cached.
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // Reuses the key under KEY_ALIAS when it exists, so secrets stored in earlier launches
        // still decrypt; a new key would make older ciphertexts unreadable, and getSecret would
        // return null for them.
        ks.getKey(KEY_ALIAS, null)?.let { return it as SecretKey }

        // Reached only when no key exists under the alias; the key material is generated inside
        // the keystore.
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return generator.generateKey()
    }

    /**
     * Writes asynchronously with apply; a null value removes the entry instead of storing
     * anything.
     */
    fun putSecret(key: String, value: String?) {
        if (value == null) {
            prefs.edit().remove(key).apply()
            return
        }
        // No IV is passed to init, so the cipher picks a fresh one on each call; it must be stored
        // with the ciphertext because decryption needs it.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, masterKey())
        // The stored layout is the IV followed by the ciphertext with its GCM tag; for example, a
        // 5-byte UTF-8 value gives 12 + 5 + 16 = 33 bytes, which is 44 Base64 characters.
        val encrypted = cipher.iv + cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        prefs.edit().putString(key, Base64.encodeToString(encrypted, Base64.NO_WRAP)).apply()
    }

    /**
     * Uses the same encryption and layout as putSecret but writes with commit, so the value
     * reaches disk before returning; commit's result is ignored.
     */
    fun putSecretSync(key: String, value: String?) {
        if (value == null) {
            prefs.edit().remove(key).commit()
            return
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, masterKey())
        val encrypted = cipher.iv + cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        prefs.edit().putString(key, Base64.encodeToString(encrypted, Base64.NO_WRAP)).commit()
    }

    /**
     * Returns null when the key is absent and also when decoding, decryption or the tag check
     * fails for any reason, such as data written under a different keystore key.
     */
    fun getSecret(key: String): String? {
        val stored = prefs.getString(key, null) ?: return null
        return try {
            val blob = Base64.decode(stored, Base64.NO_WRAP)
            // The first 12 bytes are the IV written by putSecret; a blob shorter than that makes
            // copyOfRange throw, which the catch turns into null.
            val iv = blob.copyOfRange(0, 12)
            val data = blob.copyOfRange(12, blob.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The 128-bit tag length matches the GCM tag appended by the encrypting cipher.
            cipher.init(Cipher.DECRYPT_MODE, masterKey(), GCMParameterSpec(128, iv))
            String(cipher.doFinal(data), Charsets.UTF_8)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Each read decrypts from prefs again; nothing is cached in memory.
     */
    var token: String?
        get() = getSecret("token")
        set(v) = putSecret("token", v)

    var groqKey: String?
        get() = getSecret("groq_key")
        set(v) = putSecret("groq_key", v)

    // ---------- PIN ----------

    fun setPin(pin: String) {
        // A fresh 16-byte salt on every call means setting the same PIN again yields a different
        // stored hash.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val hash = pinHashV2(pin, salt)
        // Version "2" marks the hash as PBKDF2, and clearing the fail count and lockout means a
        // new PIN starts unlocked.
        prefs.edit()
            .putString("pin_salt", Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString("pin_hash", Base64.encodeToString(hash, Base64.NO_WRAP))
            .putString("pin_version", PIN_VERSION_V2)
            .remove("pin_fails")
            .remove("pin_locked_until")
            .apply()
    }

    fun hasPin(): Boolean = prefs.contains("pin_hash")

    /**
     * A hash stored with no version key counts as v1, because the default is "1".
     */
    fun hasV1PinHash(): Boolean =
        prefs.contains("pin_hash") && prefs.getString("pin_version", "1") != PIN_VERSION_V2

    fun clearPinHash() {
        prefs.edit()
            .remove("pin_salt")
            .remove("pin_hash")
            .remove("pin_version")
            .remove("pin_fails")
            .remove("pin_locked_until")
            .apply()
    }

    /**
     * Once the lockout time has passed, this clears both the counter and the time, so the next
     * wrong PIN counts from 1 again.
     */
    fun isPinLocked(): Boolean {
        val until = prefs.getLong("pin_locked_until", 0L)
        if (until == 0L) return false
        if (System.currentTimeMillis() >= until) {
            prefs.edit().remove("pin_fails").remove("pin_locked_until").apply()
            return false
        }
        return true
    }

    fun pinLockRemainingSeconds(): Long {
        val until = prefs.getLong("pin_locked_until", 0L)
        if (until == 0L) return 0L
        // Integer division truncates, so 59,500 ms left reports 59; a time already past gives 0
        // rather than a negative number.
        return ((until - System.currentTimeMillis()) / 1000L).coerceAtLeast(0L)
    }

    fun checkPin(pin: String): Boolean {
        // While locked, a PIN is rejected without hashing and the attempt is not counted.
        if (isPinLocked()) return false
        val saltB64 = prefs.getString("pin_salt", null) ?: return false
        val hashB64 = prefs.getString("pin_hash", null) ?: return false
        val salt = Base64.decode(saltB64, Base64.NO_WRAP)
        val expected = Base64.decode(hashB64, Base64.NO_WRAP)
        val version = prefs.getString("pin_version", "1")
        // The version picks the hash: PBKDF2 for "2", salted SHA-256 otherwise; both are compared
        // with MessageDigest.isEqual.
        val ok = if (version == PIN_VERSION_V2) {
            MessageDigest.isEqual(pinHashV2(pin, salt), expected)
        } else {
            MessageDigest.isEqual(pinHashV1(pin, salt), expected)
        }
        return if (ok) {
            prefs.edit().remove("pin_fails").remove("pin_locked_until").apply()
            // A correct v1 PIN is rehashed through setPin, which replaces the salt and hash and
            // stores version "2".
            if (version != PIN_VERSION_V2) setPin(pin)
            true
        } else {
            val fails = prefs.getInt("pin_fails", 0) + 1
            val editor = prefs.edit().putInt("pin_fails", fails)
            // With 5 allowed failures and 60 lock seconds, the fifth wrong PIN sets the lockout to
            // now plus 60,000 ms.
            if (fails >= PIN_MAX_FAILS) {
                editor.putLong(
                    "pin_locked_until",
                    System.currentTimeMillis() + PIN_LOCK_SECONDS * 1000L
                )
            }
            editor.apply()
            false
        }
    }

    private fun pinHashV2(pin: String, salt: ByteArray): ByteArray {
        // PBKDF2-HMAC-SHA256 with PIN_ITERATIONS rounds and a 256-bit output gives a 32-byte hash.
        val spec = PBEKeySpec(pin.toCharArray(), salt, PIN_ITERATIONS, 256)
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(spec)
            .encoded
    }

    private fun pinHashV1(pin: String, salt: ByteArray): ByteArray {
        // The v1 hash is SHA-256 over the salt bytes followed by the PIN's UTF-8 bytes; it is used
        // only to verify and upgrade older hashes.
        val md = MessageDigest.getInstance("SHA-256")
        md.update(salt)
        md.update(pin.toByteArray(Charsets.UTF_8))
        return md.digest()
    }

    // ---------- Database encryption ----------

    /** Per-install salt for key derivation; generated once and stored in prefs. */
    fun dbSalt(): ByteArray {
        // The stored salt is reused across calls; if it cannot be decoded, the exception is
        // swallowed and a new salt replaces it.
        val b64 = prefs.getString("db_salt", null)
        if (b64 != null) {
            try {
                return DbCrypto.saltFromBase64(b64)
            } catch (_: Exception) {}
        }
        val salt = DbCrypto.newSalt()
        prefs.edit().putString("db_salt", DbCrypto.saltToBase64(salt)).apply()
        return salt
    }

    /** Replaces the stored salt with a new one. */
    fun rotateDbSalt() {
        val salt = DbCrypto.newSalt()
        // The next dbSalt() call returns this new salt; nothing else is changed here.
        prefs.edit().putString("db_salt", DbCrypto.saltToBase64(salt)).apply()
    }

    /** Recovery secret, kept AES-GCM encrypted in secure prefs. */
    var recoverySecret: ByteArray?
        get() {
            val s = getSecret("recovery_secret") ?: return null
            // The bytes are kept as a Base64 string inside an encrypted secret; a missing or
            // undecryptable entry gives null.
            return DbCrypto.recoverySecretFromBase64(s)
        }
        set(v) {
            if (v == null) {
                putSecret("recovery_secret", null)
            } else {
                putSecret("recovery_secret", DbCrypto.recoverySecretToBase64(v))
            }
        }

    /** Whether the recovery blob has been uploaded. */
    var recoveryBlobUploaded: Boolean
        get() = plain.getBoolean("recovery_blob_uploaded", false)
        set(v) {
            // Stored unencrypted in plain.
            plain.edit().putBoolean("recovery_blob_uploaded", v).apply()
        }

    /** The database key (AES-GCM encrypted in secure prefs). */
    var dbKeyB64: String?
        get() = getSecret("db_key_b64")
        set(v) = putSecret("db_key_b64", v)

    // ---------- App Lock ----------

    var hasServerPassword: Boolean
        get() = plain.getBoolean("has_server_password", false)
        set(v) = plain.edit().putBoolean("has_server_password", v).apply()

    var appLockEnabled: Boolean
        get() = plain.getBoolean("applock_enabled", false)
        set(v) = plain.edit().putBoolean("applock_enabled", v).apply()

    /** Timeout in minutes */
    var appLockTimeoutMin: Int
        get() = plain.getInt("applock_timeout_min", 60)
        set(v) = plain.edit().putInt("applock_timeout_min", v).apply()

    /**
     * Reads 0 when never set.
     */
    var appLockBackgroundedAt: Long
        get() = plain.getLong("applock_backgrounded_at", 0L)
        set(v) = plain.edit().putLong("applock_backgrounded_at", v).apply()

    // App-lock PIN (separate from database PIN)

    fun hasAppLockPin(): Boolean =
        prefs.contains("applock_pin_hash")

    /**
     * Uses the same salt and PBKDF2 scheme as setPin, but under the applock_ keys and with no
     * version key.
     */
    fun setAppLockPin(pin: String) {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val hash = pinHashV2(pin, salt)
        prefs.edit()
            .putString("applock_pin_salt", Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString("applock_pin_hash", Base64.encodeToString(hash, Base64.NO_WRAP))
            .remove("applock_pin_fails")
            .remove("applock_pin_locked_until")
            .apply()
    }

    fun clearAppLockPin() {
        prefs.edit()
            .remove("applock_pin_salt")
            .remove("applock_pin_hash")
            .remove("applock_pin_fails")
            .remove("applock_pin_locked_until")
            .apply()
    }

    /**
     * Clears the counter and time on expiry in the same way as isPinLocked, but on the applock_
     * keys.
     */
    fun isAppLockPinLocked(): Boolean {
        val until = prefs.getLong("applock_pin_locked_until", 0L)
        if (until == 0L) return false
        if (System.currentTimeMillis() >= until) {
            prefs.edit().remove("applock_pin_fails").remove("applock_pin_locked_until").apply()
            return false
        }
        return true
    }

    fun appLockPinLockRemainingSeconds(): Long {
        val until = prefs.getLong("applock_pin_locked_until", 0L)
        if (until == 0L) return 0L
        return ((until - System.currentTimeMillis()) / 1000L).coerceAtLeast(0L)
    }

    fun checkAppLockPin(pin: String): Boolean {
        if (isAppLockPinLocked()) return false
        val saltB64 = prefs.getString("applock_pin_salt", null) ?: return false
        val hashB64 = prefs.getString("applock_pin_hash", null) ?: return false
        val salt = Base64.decode(saltB64, Base64.NO_WRAP)
        val expected = Base64.decode(hashB64, Base64.NO_WRAP)
        // With no version key stored, the PBKDF2 hash is tried first and the SHA-256 hash only if
        // that fails, so every check runs PBKDF2 at least once.
        val matchesV2 = MessageDigest.isEqual(pinHashV2(pin, salt), expected)
        val ok = matchesV2 ||
            MessageDigest.isEqual(pinHashV1(pin, salt), expected)
        return if (ok) {
            // Upgrade v1 hash to v2 if needed
            if (!matchesV2) {
                // Writes a new salt and PBKDF2 hash for the same PIN.
                setAppLockPin(pin)
            }
            prefs.edit().remove("applock_pin_fails").remove("applock_pin_locked_until").apply()
            true
        } else {
            // Follows the same lockout rule as checkPin: the fifth failure locks for 60 seconds.
            val fails = prefs.getInt("applock_pin_fails", 0) + 1
            val editor = prefs.edit().putInt("applock_pin_fails", fails)
            if (fails >= PIN_MAX_FAILS) {
                editor.putLong("applock_pin_locked_until", System.currentTimeMillis() + PIN_LOCK_SECONDS * 1000L)
            }
            editor.apply()
            false
        }
    }

    /** Moves a v2 database PIN hash over to the app lock PIN and enables app lock. */
    fun migratePinToAppLock() {
        // Returns without changes unless the database PIN is stored as version "2" and both its
        // salt and hash are present.
        if (prefs.getString("pin_version", "1") != PIN_VERSION_V2) return
        val salt = prefs.getString("pin_salt", null) ?: return
        val hash = prefs.getString("pin_hash", null) ?: return
        // The salt and hash strings are copied as-is, so the same PIN passes checkAppLockPin; the
        // database PIN keys are removed in the same edit.
        prefs.edit()
            .putString("applock_pin_salt", salt)
            .putString("applock_pin_hash", hash)
            .remove("applock_pin_fails")
            .remove("applock_pin_locked_until")
            .remove("pin_salt")
            .remove("pin_hash")
            .remove("pin_version")
            .remove("pin_fails")
            .remove("pin_locked_until")
            .apply()
        // Runs only after a successful copy and writes to plain as two separate applies.
        appLockEnabled = true
        appLockTimeoutMin = 60
    }

    // ---------- Plain prefs ----------

    fun putPref(key: String, value: String) = plain.edit().putString(key, value).apply()
    fun getPref(key: String, default: String? = null): String? = plain.getString(key, default)
    fun putPrefBool(key: String, value: Boolean) = plain.edit().putBoolean(key, value).apply()
    fun getPrefBool(key: String, default: Boolean = false): Boolean = plain.getBoolean(key, default)

    /**
     * Both files are emptied, but the keystore key under KEY_ALIAS is not deleted, so secrets
     * written later reuse it.
     */
    fun clearAll() {
        prefs.edit().clear().apply()
        plain.edit().clear().apply()
    }

    companion object {
        private const val KEY_ALIAS = "malyaar_master"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val PIN_ITERATIONS = 100_000
        private const val PIN_VERSION_V2 = "2"
        private const val PIN_MAX_FAILS = 5
        private const val PIN_LOCK_SECONDS = 60L
    }
}
