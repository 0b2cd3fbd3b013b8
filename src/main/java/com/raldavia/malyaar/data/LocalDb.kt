package com.raldavia.malyaar.data

import android.content.ContentValues
import android.content.Context
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteOpenHelper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

class LocalDb(context: Context, private val keyProvider: () -> ByteArray) :
    SQLiteOpenHelper(context, "malyaar.db", null, 4) {

    private val appContext: Context = context.applicationContext

    private val openLock = Any()
    private var migrationChecked = false

    private fun openWith(key: ByteArray): SQLiteDatabase = synchronized(openLock) {
        // Runs the plaintext migration at most once per helper, under the lock, so concurrent
        // first opens cannot migrate the file twice. It always runs before the first keyed open.
        if (!migrationChecked) {
            DbMigration.migrateIfPlaintext(appContext, key)
            migrationChecked = true
        }
        getWritableDatabase(key)
    }

    fun getWritableDatabase(): SQLiteDatabase = openWith(keyProvider())
    /**
     * Goes through the same keyed open path as the writable getter.
     */
    fun getReadableDatabase(): SQLiteDatabase = openWith(keyProvider())

    /** Re-key the live database from [oldKey] to [newKey].
     *  Copies the db file to `<db>.rekey-backup` first. The new key is
     *  verified with an integrity check and a fresh open with it; on success
     *  the backup is deleted. On exception, the db files are removed, the
     *  backup is restored over the file and the error is rethrown. */
    fun rekey(oldKey: ByteArray, newKey: ByteArray) {
        val dbFile = DbMigration.dbFile(appContext)
        val backup = File(dbFile.path + ".rekey-backup")
        synchronized(openLock) {
            // Closes the live handle so the backup copy is taken from a file nobody is writing to.
            close()
            // If no db file exists, no backup is made and the catch block has nothing to restore.
            if (dbFile.exists()) dbFile.copyTo(backup, overwrite = true)
            try {
                val db = getWritableDatabase(oldKey)
                db.execSQL(DbCrypto.rekeySql(newKey))
                db.rawQuery("PRAGMA cipher_integrity_check", null).use { c ->
                    check(c.moveToFirst() && c.getString(0) == "ok") { "\u062a\u0627\u06cc\u06cc\u062f\u0650 \u0631\u0645\u0632 \u062a\u0627\u0632\u0647\u0654 \u062f\u06cc\u062a\u0627\u0628\u06cc\u0633 \u0646\u0634\u062f." }
                }
                close()
                // Re-open with the NEW key — only then do we consider it done.
                getWritableDatabase(newKey).rawQuery("SELECT COUNT(*) FROM sqlite_master", null).use { it.moveToFirst() }
                close()
                // The file is now encrypted with the new key, so the next open skips the migration
                // check.
                migrationChecked = true
                backup.delete()
            } catch (e: Exception) {
                // Remove the db files and restore the file from the backup.
                runCatching { close() }
                // Removes the journal and WAL sidecars as well, so stale pages are not replayed
                // onto the restored file.
                for (ext in listOf("", "-wal", "-shm", "-journal")) {
                    val f = File(dbFile.path + ext)
                    if (f.exists()) f.delete()
                }
                if (backup.exists()) backup.copyTo(dbFile, overwrite = true)
                backup.delete()
                // Makes the next open re-run the migration check against the restored file.
                migrationChecked = false
                throw IllegalStateException(
                    "\u0631\u0645\u0632 \u0639\u0648\u0636 \u0646\u0634\u062f \u2014 \u062f\u06cc\u062a\u0627\u0628\u06cc\u0633 \u0628\u0627 \u0631\u0645\u0632 \u0642\u0628\u0644\u06cc \u0633\u0631 \u062c\u0627\u06cc\u0634 \u0627\u0633\u062a. (${e.message})"
                )
            }
        }
    }

    /** Close the open handle and delete the db files. */
    fun closeAndDeleteFiles() {
        synchronized(openLock) {
            // Close errors are ignored so the files are still deleted.
            try { close() } catch (_: Exception) {}
            DbMigration.deleteDbFiles(appContext)
            // A recreated database goes through the migration check again.
            migrationChecked = false
        }
    }
    

    /** Count of rows that never reached the server (plus pending sync items). */
    fun unsyncedRowCount(): Int {
        var n = 0
        for (t in listOf("sales", "nasya", "expenses", "wholesale_entries")) {
            // Table names are interpolated, which holds only because they come from the fixed list
            // above.
            getReadableDatabase().rawQuery("SELECT COUNT(*) FROM $t WHERE synced=0", null).use {
                if (it.moveToFirst()) n += it.getInt(0)
            }
        }
        return n + pendingSyncCount()
    }

    /**
     * A fresh install gets the version-4 schema here directly; onUpgrade is not called for it.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE settings(key TEXT PRIMARY KEY, value TEXT)")
        db.execSQL("CREATE TABLE shops(id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER, name TEXT, kind TEXT, kind_custom TEXT, province TEXT, area TEXT, business_mode TEXT, agent_name TEXT, owner_name TEXT, cashbox_opening INTEGER DEFAULT 0, last_close_at TEXT, created_at TEXT)")
        db.execSQL("CREATE TABLE shelves(id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER, shop_id INTEGER, name TEXT, min_amount INTEGER, max_amount INTEGER, profit_pct REAL, is_deleted INTEGER DEFAULT 0, client_ref TEXT)")
        db.execSQL("CREATE TABLE sales(id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER, shop_id INTEGER, amount INTEGER, shelf_id INTEGER, profit INTEGER, profit_pct REAL, note TEXT, unit TEXT, item_name TEXT, created_at TEXT, synced INTEGER DEFAULT 0, client_ref TEXT)")
        db.execSQL("CREATE TABLE customers(id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER, shop_id INTEGER, number INTEGER, name TEXT, phone TEXT, active INTEGER DEFAULT 1, client_ref TEXT)")
        db.execSQL("CREATE TABLE nasya(id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER, shop_id INTEGER, customer_id INTEGER, kind TEXT, lines_json TEXT, total INTEGER, balance_after INTEGER, due_text TEXT, created_at TEXT, synced INTEGER DEFAULT 0, client_ref TEXT)")
        db.execSQL("CREATE TABLE wholesalers(id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER, shop_id INTEGER, name TEXT, place TEXT, client_ref TEXT)")
        db.execSQL("CREATE TABLE wholesale_entries(id INTEGER PRIMARY KEY AUTOINCREMENT, shop_id INTEGER, wholesaler_id INTEGER, kind TEXT, lines_json TEXT, total INTEGER, balance_after INTEGER, due_text TEXT, created_at TEXT, synced INTEGER DEFAULT 0, server_id INTEGER, client_ref TEXT)")
        db.execSQL("CREATE TABLE inventory(id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER, shop_id INTEGER, name TEXT, unit TEXT, qty REAL, low_limit REAL, expiry TEXT, buy_price INTEGER, sell_price INTEGER, client_ref TEXT)")
        db.execSQL("CREATE TABLE expenses(id INTEGER PRIMARY KEY AUTOINCREMENT, shop_id INTEGER, amount INTEGER, category TEXT, method TEXT, created_at TEXT, synced INTEGER DEFAULT 0, server_id INTEGER, client_ref TEXT)")
        db.execSQL("CREATE TABLE envelopes(id INTEGER PRIMARY KEY AUTOINCREMENT, shop_id INTEGER, name TEXT, balance INTEGER DEFAULT 0)")
        db.execSQL("CREATE TABLE envelope_moves(id INTEGER PRIMARY KEY AUTOINCREMENT, shop_id INTEGER, from_name TEXT, to_name TEXT, amount INTEGER, created_at TEXT, client_ref TEXT)")
        db.execSQL("CREATE TABLE cashbox_closes(id INTEGER PRIMARY KEY AUTOINCREMENT, shop_id INTEGER, expected INTEGER, counted INTEGER, diff INTEGER, created_at TEXT, server_id INTEGER, client_ref TEXT)")
        db.execSQL("CREATE TABLE reminders(id INTEGER PRIMARY KEY AUTOINCREMENT, shop_id INTEGER, text TEXT, due_date TEXT, done INTEGER DEFAULT 0, server_id INTEGER, client_ref TEXT)")
        db.execSQL("CREATE TABLE outbox(id INTEGER PRIMARY KEY AUTOINCREMENT, method TEXT, path TEXT, body_json TEXT, tries INTEGER DEFAULT 0, created_at TEXT)")
        db.execSQL("CREATE TABLE documents(id INTEGER PRIMARY KEY AUTOINCREMENT, shop_id INTEGER, title TEXT, path TEXT, linked_type TEXT, linked_id INTEGER, created_at TEXT, server_id INTEGER, client_ref TEXT)")
        db.execSQL("CREATE TABLE rates(currency TEXT PRIMARY KEY, buy REAL, sell REAL, updated_at TEXT, note TEXT)")
        db.execSQL("CREATE TABLE special_books(id INTEGER PRIMARY KEY AUTOINCREMENT, shop_id INTEGER, kind TEXT, title TEXT, f1 TEXT, f2 TEXT, f3 TEXT, amount INTEGER, status TEXT, note TEXT, created_at TEXT, client_ref TEXT)")
    }

    /**
     * The steps are cumulative, so an upgrade from version 1 runs all three blocks in order.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            // ALTER throws when a column already exists. That error is swallowed, so a table that
            // already has the column is left as is.
            listOf(
                "shelves" to listOf("client_ref TEXT"),
                "sales" to listOf("client_ref TEXT"),
                "customers" to listOf("client_ref TEXT"),
                "nasya" to listOf("client_ref TEXT"),
                "wholesalers" to listOf("client_ref TEXT"),
                "wholesale_entries" to listOf("server_id INTEGER", "client_ref TEXT"),
                "inventory" to listOf("client_ref TEXT"),
                "expenses" to listOf("server_id INTEGER", "client_ref TEXT"),
                "cashbox_closes" to listOf("server_id INTEGER", "client_ref TEXT"),
                "reminders" to listOf("server_id INTEGER", "client_ref TEXT"),
                "documents" to listOf("server_id INTEGER", "client_ref TEXT"),
            ).forEach { (t, cols) ->
                cols.forEach { c ->
                    try { db.execSQL("ALTER TABLE $t ADD COLUMN $c") } catch (_: Exception) {}
                }
                // Backfills existing rows with 32 lowercase hex characters (16 random bytes).
                db.execSQL("UPDATE $t SET client_ref = lower(hex(randomblob(16))) WHERE client_ref IS NULL")
            }
        }
        if (oldVersion < 3) {
            db.execSQL("CREATE TABLE IF NOT EXISTS envelope_moves(id INTEGER PRIMARY KEY AUTOINCREMENT, shop_id INTEGER, from_name TEXT, to_name TEXT, amount INTEGER, created_at TEXT, client_ref TEXT)")
        }
        if (oldVersion < 4) {
            db.execSQL("CREATE TABLE IF NOT EXISTS special_books(id INTEGER PRIMARY KEY AUTOINCREMENT, shop_id INTEGER, kind TEXT, title TEXT, f1 TEXT, f2 TEXT, f3 TEXT, amount INTEGER, status TEXT, note TEXT, created_at TEXT, client_ref TEXT)")
        }
    }

    /**
     * Produces a 36-character hyphenated UUID, unlike the 32-hex refs backfilled in onUpgrade.
     */
    fun newRef(): String = UUID.randomUUID().toString()

    fun wipeAll() {
        val db = getWritableDatabase()
        // Deletes all rows in one transaction, so either every listed table is emptied or none is.
        // Tables and AUTOINCREMENT counters remain.
        db.beginTransaction()
        try {
            listOf(
                "settings", "shops", "shelves", "sales", "customers",
                "nasya", "wholesalers", "wholesale_entries", "inventory", "expenses",
                "envelopes", "envelope_moves", "cashbox_closes", "reminders", "outbox", "documents", "rates",
            ).forEach { db.delete(it, null, null) }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    // ---- helpers ---------------------------------------------------------

    private val kabul: TimeZone = TimeZone.getTimeZone("Asia/Kabul")

    private val SYNC_TABLES: Set<String> = setOf(
        "shelves", "sales", "customers", "nasya", "wholesalers",
        "wholesale_entries", "inventory", "expenses", "cashbox_closes", "reminders", "documents",
    )

    /** ISO-8601 in UTC — `yyyy-MM-dd'T'HH:mm:ss[.SSS]Z`. */
    private fun isoUtc(millis: Long): String {
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        val s = f.format(Date(millis))
        // ms suffix only when non-zero
        val ms = ((millis % 1000) + 1000) % 1000
        // Pads to three digits, so 5 ms becomes ".005Z" and never ".5Z".
        return if (ms == 0L) "${s}Z" else "$s.${ms.toString().padStart(3, '0')}Z"
    }

    /** Strict ISO-8601 → epoch-ms parser. Accepts:
     *   `yyyy-MM-ddTHH:mm:ss`
     *   `yyyy-MM-ddTHH:mm:ss.SSS…` (truncated to 3)
     *   optional `Z` or `±HH:MM` / `±HHMM` suffix.
     *  Returns null for blank or non-matching input. */
    private fun parseIsoMillis(s: String?): Long? {
        if (s.isNullOrBlank()) return null
        val m = Regex("""^(\d{4})-(\d{2})-(\d{2})T(\d{2}):(\d{2}):(\d{2})(\.\d+)?(Z|[+-]\d{2}:?\d{2})?$""")
            .matchEntire(s.trim()) ?: return null
        val g = m.groupValues
        val frac = g[7]
        val off = g[8]
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            // Calendar.getInstance starts at the current time; clear() zeroes its milliseconds so
            // they cannot leak into the parsed value.
            clear()
            set(g[1].toInt(), g[2].toInt() - 1, g[3].toInt(), g[4].toInt(), g[5].toInt(), g[6].toInt())
        }
        var millis = cal.timeInMillis
        if (frac.isNotEmpty()) {
            // Right-pads then truncates: ".5" becomes 500 ms and ".123456" becomes 123 ms.
            val v = frac.substring(1).padEnd(3, '0').take(3).toLong()
            millis += v
        }
        if (off.isNotEmpty() && off != "Z") {
            val sign = if (off[0] == '-') -1 else 1
            // The regex allows an optional colon, so "+04:30" and "+0430" both reduce to the four
            // digits "0430" here.
            val hm = off.substring(1).replace(":", "")
            val oh = hm.take(2).toInt()
            val om = hm.drop(2).toInt()
            // Converts local time to UTC by subtracting the offset. "+04:30" is 270 minutes, so
            // 16,200,000 ms is subtracted; a "-" offset adds instead.
            millis -= sign * (oh * 60 + om) * 60_000L
        }
        return millis
    }

    /** Current time as an ISO-8601 UTC string. */
    fun nowIso(): String = isoUtc(System.currentTimeMillis())

    fun setSetting(key: String, value: String) {
        val cv = ContentValues().also { it.put("key", key); it.put("value", value) }
        // REPLACE on the primary key makes this an upsert, with one row per key.
        getWritableDatabase().insertWithOnConflict("settings", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getSetting(key: String, fallback: String? = null): String? =
        getReadableDatabase().rawQuery("SELECT value FROM settings WHERE key=?", arrayOf(key)).use {
            // The fallback is used only when no row exists for the key.
            if (it.moveToFirst()) it.getString(0) else fallback
        }

    fun setFlag(key: String, value: Boolean) = setSetting(key, if (value) "1" else "0")

    fun getFlag(key: String, fallback: Boolean = false): Boolean =
        getSetting(key)?.let { it == "1" } ?: fallback

}
