/*
 * Stand-in for net.sqlcipher.database.SQLiteDatabase (SQLCipher for Android), because the real
 * library (net.zetetic:android-database-sqlcipher) ships native libraries for Android devices only,
 * and they do not load on the desktop JVM that Robolectric runs on.
 *
 * The SQL work goes to Android's own SQLite (android.database.sqlite, run by Robolectric). The key
 * is real: with a non-empty key the file on disk is the whole SQLite file encrypted at rest with
 * AES-GCM (16 random salt bytes, as SQLCipher's header, then a 12-byte IV and the ciphertext; the
 * AES key is SHA-256 of salt and key bytes). Opening decrypts it to a private working copy, every
 * committed write encrypts the working copy back, and close removes the copy. A wrong key fails
 * the GCM check and the open is refused as SQLCipher refuses it ("file is not a database"); a
 * plain SQLite file is likewise refused with a key. An empty key means a plain, unencrypted file.
 * The key bytes are taken as given, so `x'hex'` and the bytes it spells are different keys, as in
 * SQLCipher. One open handle per file.
 *
 * SQLCipher-only SQL handled here: PRAGMA key/rekey, PRAGMA cipher_integrity_check (answered by
 * SQLite's integrity_check), ATTACH ... KEY '' (a plain file) and sqlcipher_export(target, source).
 */
package net.sqlcipher.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import java.io.Closeable
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import android.database.sqlite.SQLiteDatabase as AndroidDb

class SQLiteDatabase private constructor(private val path: String, private var key: ByteArray) : Closeable {

    interface CursorFactory

    private val plain = key.isEmpty()
    private val work: File
    private val db: AndroidDb

    init {
        File(path).parentFile?.mkdirs()
        work = if (plain) File(path)
        else decrypt(File(path)).let { bytes -> File.createTempFile("sqlcipher", ".db").apply { writeBytes(bytes) } }
        // A no-op error handler: Android's default one deletes a file it cannot read.
        db = AndroidDb.openDatabase(work.path, null, AndroidDb.CREATE_IF_NECESSARY or AndroidDb.NO_LOCALIZED_COLLATORS) { }
    }

    var version: Int
        get() = db.version
        set(v) { db.version = v; persist() }

    val isOpen: Boolean get() = db.isOpen

    fun rawQuery(sql: String, selectionArgs: Array<String>?): Cursor {
        if (sql.trim().equals("PRAGMA cipher_integrity_check", ignoreCase = true))
            return db.rawQuery("PRAGMA integrity_check", null)
        EXPORT.find(sql)?.let { m ->
            export(m.groupValues[1], m.groupValues[2].ifEmpty { "main" })
            return db.rawQuery("SELECT NULL", null)
        }
        return db.rawQuery(sql, selectionArgs)
    }

    fun execSQL(sql: String) {
        val k = KEY_PRAGMA.matchEntire(sql.trim())
        if (k != null) key = k.groupValues[2].toByteArray(Charsets.UTF_8)
        else db.execSQL(sql.replace(PLAIN_ATTACH_KEY, ""))
        persist()
    }

    fun execSQL(sql: String, bindArgs: Array<out Any?>) { db.execSQL(sql, bindArgs); persist() }

    fun insert(table: String, nullColumnHack: String?, values: ContentValues): Long =
        db.insert(table, nullColumnHack, values).also { persist() }

    fun insertWithOnConflict(table: String, nullColumnHack: String?, values: ContentValues, conflictAlgorithm: Int): Long =
        db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm).also { persist() }

    fun update(table: String, values: ContentValues, whereClause: String?, whereArgs: Array<String>?): Int =
        db.update(table, values, whereClause, whereArgs).also { persist() }

    fun delete(table: String, whereClause: String?, whereArgs: Array<String>?): Int =
        db.delete(table, whereClause, whereArgs).also { persist() }

    fun beginTransaction() = db.beginTransaction()
    fun setTransactionSuccessful() = db.setTransactionSuccessful()
    fun endTransaction() { db.endTransaction(); persist() }

    override fun close() {
        if (!db.isOpen) return
        persist()
        db.close()
        if (!plain) for (ext in listOf("", "-journal", "-wal", "-shm")) File(work.path + ext).delete()
    }

    /** Copies every table and index of [from] into [to], with the AUTOINCREMENT counters. */
    private fun export(to: String, from: String) {
        val schema = db.rawQuery(
            "SELECT type, name, sql FROM \"$from\".sqlite_master WHERE type IN ('table','index') " +
                "AND sql NOT NULL AND name NOT LIKE 'sqlite_%' ORDER BY type DESC", null,
        ).use { c -> buildList { while (c.moveToNext()) add(Triple(c.getString(0), c.getString(1), c.getString(2))) } }
        db.beginTransaction()
        try {
            for ((type, name, sql) in schema) {
                db.execSQL(sql.replaceFirst(CREATE_HEAD, "$1\"$to\"."))
                if (type == "table") db.execSQL("INSERT INTO \"$to\".\"$name\" SELECT * FROM \"$from\".\"$name\"")
            }
            if (schema.isNotEmpty() && hasSequence(from)) {
                db.execSQL("DELETE FROM \"$to\".sqlite_sequence")
                db.execSQL("INSERT INTO \"$to\".sqlite_sequence SELECT * FROM \"$from\".sqlite_sequence")
            }
            db.setTransactionSuccessful()
        } finally { endTransaction() }
    }

    private fun hasSequence(schema: String): Boolean = db.rawQuery(
        "SELECT 1 FROM \"$schema\".sqlite_master WHERE name='sqlite_sequence'", null,
    ).use { it.moveToFirst() }

    /** Encrypts the working copy back over the file, once no transaction is open. */
    @Synchronized private fun persist() {
        if (plain || db.inTransaction()) return
        val salt = ByteArray(16).also { RANDOM.nextBytes(it) }
        val iv = ByteArray(12).also { RANDOM.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, aesKey(salt), GCMParameterSpec(128, iv))
        File(path).writeBytes(salt + iv + cipher.doFinal(work.readBytes()))
    }

    private fun decrypt(file: File): ByteArray {
        if (!file.exists() || file.length() == 0L) return ByteArray(0)
        val bytes = file.readBytes()
        if (bytes.size < 28) throw notADatabase()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, aesKey(bytes.copyOf(16)), GCMParameterSpec(128, bytes.copyOfRange(16, 28)))
        return try { cipher.doFinal(bytes, 28, bytes.size - 28) } catch (_: AEADBadTagException) { throw notADatabase() }
    }

    private fun aesKey(salt: ByteArray) = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(salt + key), "AES")

    private fun notADatabase() = android.database.sqlite.SQLiteException("file is not a database: $path")

    companion object {
        const val CONFLICT_REPLACE = AndroidDb.CONFLICT_REPLACE

        private val RANDOM = SecureRandom()
        private val KEY_PRAGMA = Regex("""(?is)PRAGMA\s+(re)?key\s*=\s*["'](.*)["']\s*;?""")
        private val PLAIN_ATTACH_KEY = Regex("""(?i)\s+KEY\s+''\s*;?\s*$""")
        private val EXPORT = Regex("""(?i)sqlcipher_export\(\s*'(\w+)'\s*(?:,\s*'(\w+)'\s*)?\)""")
        private val CREATE_HEAD = Regex("""(?i)^(CREATE\s+(?:UNIQUE\s+)?(?:TABLE|INDEX)\s+(?:IF\s+NOT\s+EXISTS\s+)?)""")

        /** SQLCipher loads its native library here; the stand-in has none to load. */
        @JvmStatic fun loadLibs(context: Context) {}

        @JvmStatic fun openOrCreateDatabase(path: String, password: ByteArray, factory: CursorFactory?): SQLiteDatabase =
            SQLiteDatabase(path, password.copyOf())
    }
}
