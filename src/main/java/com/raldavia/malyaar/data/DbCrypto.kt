package com.raldavia.malyaar.data

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Helpers for the on-device database encryption scheme: the database key is derived
 * from the user's PIN via PBKDF2WithHmacSHA256, and can additionally be wrapped under
 * a random recovery secret (see [wrapDbKey]/[unwrapDbKey]).
 */
object DbCrypto {
    /**
     * Changing any of these three values changes the key derived from the same PIN and salt, so
     * previously derived keys would no longer match.
     */
    const val PBKDF2_ITERATIONS = 100_000
    const val KEY_BYTES = 32 // 256-bit AES key
    const val SALT_BYTES = 16

    /**
     * Derives a [KEY_BYTES]-long key from [pin] and a [SALT_BYTES]-long [salt].
     * The PBEKeySpec's own copy of the password is cleared once the key is generated.
     */
    fun deriveKey(pin: String, salt: ByteArray): ByteArray {
        require(salt.size == SALT_BYTES) { "db salt must be $SALT_BYTES bytes" }
        val spec = PBEKeySpec(pin.toCharArray(), salt, PBKDF2_ITERATIONS, KEY_BYTES * 8)
        val raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(spec).encoded
        // The password is cleared only after generateSecret has read it.
        spec.clearPassword()
        return raw
    }

    fun newSalt(): ByteArray = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }

    /**
     * Hand-rolled standard base64, `+`/`/` alphabet, no line breaks. The encoder writes
     * no padding; the decoder accepts input with or without it.
     */
    private const val B64_ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

    private fun b64EncodeNoPadding(bytes: ByteArray): String {
        // The capacity is the exact unpadded length. For example, 16 bytes give (64 + 2) / 3 = 22
        // characters.
        val sb = StringBuilder((bytes.size * 4 + 2) / 3)
        var i = 0
        while (i + 3 <= bytes.size) {
            // The 0xFF masks stop negative bytes from sign-extending into the higher bits of the
            // 24-bit group.
            val n = ((bytes[i].toInt() and 0xFF) shl 16) or
                ((bytes[i + 1].toInt() and 0xFF) shl 8) or
                (bytes[i + 2].toInt() and 0xFF)
            sb.append(B64_ALPHABET[(n shr 18) and 0x3F])
            sb.append(B64_ALPHABET[(n shr 12) and 0x3F])
            sb.append(B64_ALPHABET[(n shr 6) and 0x3F])
            sb.append(B64_ALPHABET[n and 0x3F])
            i += 3
        }
        val rem = bytes.size - i
        if (rem == 1) {
            // One leftover byte (8 bits) needs two characters. The low 4 bits of the second
            // character are zero.
            val n = (bytes[i].toInt() and 0xFF) shl 16
            sb.append(B64_ALPHABET[(n shr 18) and 0x3F])
            sb.append(B64_ALPHABET[(n shr 12) and 0x3F])
        } else if (rem == 2) {
            // Two leftover bytes (16 bits) need three characters, with no '=' appended.
            val n = ((bytes[i].toInt() and 0xFF) shl 16) or ((bytes[i + 1].toInt() and 0xFF) shl 8)
            sb.append(B64_ALPHABET[(n shr 18) and 0x3F])
            sb.append(B64_ALPHABET[(n shr 12) and 0x3F])
            sb.append(B64_ALPHABET[(n shr 6) and 0x3F])
        }
        return sb.toString()
    }

    private fun b64Decode(b64: String): ByteArray {
        var len = b64.length
        var padding = 0
        while (len > 0 && b64[len - 1] == '=') {
            len--; padding++
        }
        // '=' is accepted only as one or two characters ending a string whose length is a multiple
        // of 4.
        require(padding <= 2 && (padding == 0 || b64.length % 4 == 0)) {
            "Input byte array has wrong 4-byte ending unit"
        }
        // A single trailing character holds only 6 bits, which cannot make a whole byte.
        require(len % 4 != 1) { "Last unit does not have enough valid bits" }
        // Each character carries 6 bits, and leftover bits are dropped. A 16-byte salt encodes to
        // 22 characters, and 22 * 6 / 8 = 16.
        val out = ByteArray(len * 6 / 8)
        var outIndex = 0
        var i = 0
        fun valAt(index: Int): Int {
            val c = b64[index]
            val v = B64_ALPHABET.indexOf(c)
            require(v >= 0) { "Illegal base64 character ${c.code}" }
            return v
        }
        while (i + 4 <= len) {
            val n = (valAt(i) shl 18) or (valAt(i + 1) shl 12) or (valAt(i + 2) shl 6) or valAt(i + 3)
            // toByte keeps only the low 8 bits, so each shift selects one byte of the 24-bit
            // group.
            out[outIndex++] = (n shr 16).toByte()
            out[outIndex++] = (n shr 8).toByte()
            out[outIndex++] = n.toByte()
            i += 4
        }
        val rem = len - i
        if (rem == 2) {
            val n = (valAt(i) shl 18) or (valAt(i + 1) shl 12)
            out[outIndex++] = (n shr 16).toByte()
        } else if (rem == 3) {
            val n = (valAt(i) shl 18) or (valAt(i + 1) shl 12) or (valAt(i + 2) shl 6)
            out[outIndex++] = (n shr 16).toByte()
            out[outIndex++] = (n shr 8).toByte()
        }
        return out
    }

    fun saltToBase64(salt: ByteArray): String = b64EncodeNoPadding(salt)
    fun saltFromBase64(b64: String): ByteArray = b64Decode(b64)

    /** "SQLite format 3\u0000" — a plaintext (unencrypted) SQLite database's 16-byte header. */
    val PLAINTEXT_HEADER = "SQLite format 3\u0000".toByteArray(Charsets.UTF_8)

    /**
     * Only the first 16 bytes are compared. Longer arrays are accepted.
     */
    fun isPlaintextHeader(header16: ByteArray): Boolean =
        header16.size >= PLAINTEXT_HEADER.size &&
            PLAINTEXT_HEADER.indices.all { header16[it] == PLAINTEXT_HEADER[it] }

    /** [MISSING_OR_EMPTY]: no header bytes at all; [PLAINTEXT]: the standard SQLite
     *  header; [ENCRYPTED]: any other header. */
    enum class DbState { MISSING_OR_EMPTY, PLAINTEXT, ENCRYPTED }

    /**
     * @param header16 the first 16 bytes of the .db file, or null/empty if the file
     * doesn't exist or is empty.
     */
    fun detectDbState(header16: ByteArray?): DbState = when {
        header16 == null || header16.isEmpty() -> DbState.MISSING_OR_EMPTY
        isPlaintextHeader(header16) -> DbState.PLAINTEXT
        else -> DbState.ENCRYPTED
    }

    /**
     * Each byte, including negative ones, becomes two lowercase hex digits, so a 32-byte key
     * becomes 64 characters.
     */
    fun keyToHex(key: ByteArray): String = key.joinToString("") { "%02x".format(it) }

    /** The key in the same raw `x'hex'` form as [rekeySql], as every open passes it to SQLCipher. */
    fun keySpec(key: ByteArray): ByteArray = "x'${keyToHex(key)}'".toByteArray(Charsets.US_ASCII)

    /** Rekeys with the raw key bytes given as an `x'hex'` blob literal. */
    fun rekeySql(newKey: ByteArray): String = "PRAGMA rekey = \"x'${keyToHex(newKey)}'\""

    /**
     * Attaches the database at [path] under the name `plaintext` with an empty key, so
     * that [exportSql] can copy the main database into it. Single quotes in the path
     * are doubled.
     */
    fun attachPlaintextSql(path: String): String {
        // Doubling single quotes keeps the path inside the SQL string literal.
        val escapedPath = path.replace("'", "''")
        return "ATTACH DATABASE '$escapedPath' AS plaintext KEY ''"
    }

    /**
     * This must run after attachPlaintextSql, because it writes into the attached `plaintext`
     * database.
     */
    fun exportSql(): String = "SELECT sqlcipher_export('main', 'plaintext')"

    /** True when both maps hold the same tables with the same row counts. */
    fun countsMatch(before: Map<String, Long>, after: Map<String, Long>): Boolean =
        before.keys == after.keys && before.all { (table, count) -> after[table] == count }

    /** Names of the database's tables. */
    val ALL_TABLES = listOf(
        "settings", "shops", "shelves", "sales", "customers", "nasya",
        "wholesalers", "wholesale_entries", "inventory", "expenses", "envelopes",
        "cashbox_closes", "reminders", "outbox", "documents", "rates"
    )

    /** A fresh random secret, used as the AES key for [wrapDbKey]/[unwrapDbKey]. */
    fun newRecoverySecret(): ByteArray =
        ByteArray(RECOVERY_SECRET_BYTES).also { SecureRandom().nextBytes(it) }

    fun recoverySecretToBase64(secret: ByteArray): String = b64EncodeNoPadding(secret)

    /** Returns null (rather than throwing) for any malformed or wrong-length input. */
    fun recoverySecretFromBase64(b64: String): ByteArray? = try {
        val decoded = b64Decode(b64)
        if (decoded.size == RECOVERY_SECRET_BYTES) decoded else null
    } catch (_: Exception) {
        null
    }

    /**
     * AES-256-GCM over the 32-byte db key, keyed by the 32-byte recovery secret —
     * result is base64-no-padding of `iv (12 bytes) || ciphertext+tag`, so
     * [unwrapDbKey] splits it back apart by index.
     */
    fun wrapDbKey(dbKey: ByteArray, recoverySecret: ByteArray): String {
        require(dbKey.size == KEY_BYTES) { "db key must be $KEY_BYTES bytes" }
        require(recoverySecret.size == RECOVERY_SECRET_BYTES) { "recovery secret must be $RECOVERY_SECRET_BYTES bytes" }
        // A new random IV is drawn on every wrap, because GCM must not reuse an IV under the same
        // key.
        val iv = ByteArray(RECOVERY_IV_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // 128 is the GCM tag length in bits. It adds 16 bytes to the 32-byte ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(recoverySecret, "AES"), GCMParameterSpec(128, iv))
        val ciphertext = cipher.doFinal(dbKey)
        // The IV goes first, so unwrapDbKey can take bytes 0 to 12 as the IV.
        return b64EncodeNoPadding(iv + ciphertext)
    }

    /** Returns null on a wrong recovery secret or any malformed/corrupted input —
     *  GCM's tag check fails for both. */
    fun unwrapDbKey(wrappedB64: String, recoverySecret: ByteArray): ByteArray? {
        // A wrong-length secret yields null here rather than an exception from SecretKeySpec or
        // init.
        if (recoverySecret.size != RECOVERY_SECRET_BYTES) return null
        return try {
            val wrapped = b64Decode(wrappedB64)
            // A valid wrapped value is exactly 12 + 32 + 16 = 60 bytes (80 base64 characters).
            // Rejecting other sizes here returns null before any cipher work.
            if (wrapped.size != RECOVERY_IV_BYTES + KEY_BYTES + 16 /* GCM tag, 128-bit */) return null
            val iv = wrapped.copyOfRange(0, RECOVERY_IV_BYTES)
            val ct = wrapped.copyOfRange(RECOVERY_IV_BYTES, wrapped.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(recoverySecret, "AES"), GCMParameterSpec(128, iv))
            val decrypted = cipher.doFinal(ct)
            if (decrypted.size == KEY_BYTES) decrypted else null
        } catch (_: Exception) {
            null
        }
    }

    const val RECOVERY_SECRET_BYTES = 32
    private const val RECOVERY_IV_BYTES = 12
}
