/*
 * Keeps all shop data in one SQLCipher database and provides every read and write the app does on
 * it: per-table inserts, lists and totals, cashbox and envelope arithmetic, sync bookkeeping, and
 * a bulk merge of a server snapshot. The table methods open the database through openWith, which
 * takes openLock, runs the plaintext-migration check once, then opens with the key from
 * keyProvider; rekey and closeAndDeleteFiles hold the same lock and reset that check. Times are
 * stored as ISO-8601 UTC text from nowIso and compared as text, while today and per-day figures
 * follow the Asia/Kabul zone. Rows are mapped to model objects by column position, so the column
 * order in onCreate and the columns onUpgrade appends must stay in step with those reads.
 * mergeShopData links server ids to local ids through the companion helpers and commits everything
 * in one transaction.
 */
package com.raldavia.malyaar.data

import android.content.ContentValues
import android.content.Context
import com.raldavia.malyaar.util.EnvelopeTransfer
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

// Encrypted local store for shop data.
class LocalDb(context: Context, private val keyProvider: () -> ByteArray) :
    SQLiteOpenHelper(context, "malyaar.db", null, 5) {

    /**
     * Application context, so the helper does not hold a shorter-lived context; the DbMigration
     * calls receive this one.
     */
    private val appContext: Context = context.applicationContext

    /**
     * Shared by openWith, rekey and closeAndDeleteFiles, so an open cannot interleave with
     * closing, copying or deleting the database files.
     */
    private val openLock = Any()
    /**
     * Read and written only under openLock. rekey sets it after success, and its failure path and
     * closeAndDeleteFiles clear it, so the next open runs the migration check again on whatever
     * file is then present.
     */
    private var migrationChecked = false

    /**
     * Every getter below ends here with the key just taken from keyProvider.
     * DbMigration.migrateIfPlaintext runs before the first keyed open after each reset of the
     * flag. Opening through the key overload is also where onCreate or onUpgrade run when the
     * stored version is not 5.
     */
    private fun openWith(key: ByteArray): SQLiteDatabase = synchronized(openLock) {
        if (!migrationChecked) {
            DbMigration.migrateIfPlaintext(appContext, key)
            migrationChecked = true
        }
        getWritableDatabase(DbCrypto.keySpec(key))
    }

    /**
     * Both functions call keyProvider on each call and both go through the writable open path; the
     * readable form does not open read-only.
     */
    fun getWritableDatabase(): SQLiteDatabase = openWith(keyProvider())
    fun getReadableDatabase(): SQLiteDatabase = openWith(keyProvider())

    /** Property forms of the two getters, as the table helpers read them. */
    @get:JvmName("writableDatabaseProperty") val writableDatabase: SQLiteDatabase get() = getWritableDatabase()
    /**
     * JvmName renames the JVM getters of these two properties, which would otherwise be
     * getWritableDatabase() and getReadableDatabase() and clash with the functions above.
     */
    @get:JvmName("readableDatabaseProperty") val readableDatabase: SQLiteDatabase get() = getReadableDatabase()

    /** Re-key the live database from [oldKey] to [newKey].
     *  Copies the db file to `<db>.rekey-backup` first. The new key is
     *  verified with an integrity check and a fresh open with it; on success
     *  the backup is deleted. On exception, the db files are removed, the
     *  backup is restored over the file and the error is rethrown. */
    fun rekey(oldKey: ByteArray, newKey: ByteArray) {
        // Only the main file is copied to the backup; the -wal, -shm and -journal siblings are
        // deleted on failure but not saved.
        val dbFile = DbMigration.dbFile(appContext)
        val backup = File(dbFile.path + ".rekey-backup")
        synchronized(openLock) {
            // Closing the helper's handle first makes the next open a fresh one that uses oldKey.
            close()
            if (dbFile.exists()) dbFile.copyTo(backup, overwrite = true)
            try {
                // Opens with the caller's oldKey rather than keyProvider, so the result does not
                // depend on what the provider returns at this moment.
                val db = getWritableDatabase(DbCrypto.keySpec(oldKey))
                db.execSQL(DbCrypto.rekeySql(newKey))
                // Passes only when the first result row reads ok; no row or any other text makes
                // check throw, and that lands in the catch below.
                db.rawQuery("PRAGMA cipher_integrity_check", null).use { c ->
                    check(c.moveToFirst() && c.getString(0) == "ok") { "\u062a\u0627\u06cc\u06cc\u062f\u0650 \u0631\u0645\u0632 \u062a\u0627\u0632\u0647\u0654 \u062f\u06cc\u062a\u0627\u0628\u06cc\u0633 \u0646\u0634\u062f." }
                }
                // Closing before the re-open makes the next step a fresh open with newKey rather
                // than reuse of the handle that ran the re-key.
                close()
                // Re-open with the NEW key — only then do we consider it done.
                getWritableDatabase(DbCrypto.keySpec(newKey)).rawQuery("SELECT COUNT(*) FROM sqlite_master", null).use { it.moveToFirst() }
                close()
                // The file is now encrypted under newKey, so later opens through openWith skip the
                // migration check.
                migrationChecked = true
                backup.delete()
            } catch (e: Exception) {
                // Remove the db files and restore the file from the backup.
                runCatching { close() }
                // The main file and each sibling are removed before the restore so nothing left by
                // the failed re-key is paired with the restored copy.
                for (ext in listOf("", "-wal", "-shm", "-journal")) {
                    val f = File(dbFile.path + ext)
                    if (f.exists()) f.delete()
                }
                // When no backup was made because the file did not exist, nothing is restored and
                // the next open creates a new database.
                if (backup.exists()) backup.copyTo(dbFile, overwrite = true)
                backup.delete()
                // Makes the next openWith run the migration check against the restored file.
                migrationChecked = false
                // Only the original exception's message is embedded in the new text; the cause
                // object itself is not attached.
                throw IllegalStateException(
                    "\u0631\u0645\u0632 \u0639\u0648\u0636 \u0646\u0634\u062f \u2014 \u062f\u06cc\u062a\u0627\u0628\u06cc\u0633 \u0628\u0627 \u0631\u0645\u0632 \u0642\u0628\u0644\u06cc \u0633\u0631 \u062c\u0627\u06cc\u0634 \u0627\u0633\u062a. (${e.message})"
                )
            }
        }
    }

    /** Close the open handle and delete the db files. */
    fun closeAndDeleteFiles() {
        synchronized(openLock) {
            // Close errors are ignored so the file deletion still runs.
            try { close() } catch (_: Exception) {}
            DbMigration.deleteDbFiles(appContext)
            migrationChecked = false
        }
    }
    

    /** Count of rows that never reached the server (plus pending sync items). */
    fun unsyncedRowCount(): Int {
        var n = 0
        // These four are the tables that have a synced column; each query opens through openWith
        // separately.
        for (t in listOf("sales", "nasya", "expenses", "wholesale_entries")) {
            getReadableDatabase().rawQuery("SELECT COUNT(*) FROM $t WHERE synced=0", null).use {
                if (it.moveToFirst()) n += it.getInt(0)
            }
        }
        // Adds every outbox row, not only the 100 that listOutbox returns. Example: 3 unsynced
        // sales, 2 unsynced expenses and 4 outbox rows give 9.
        return n + pendingSyncCount()
    }

    /**
     * A fresh install gets the version-5 schema here directly; onUpgrade is not called for it.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // settings and rates have text primary keys, which setSetting and saveRate depend on for
        // their replace-style writes.
        db.execSQL("CREATE TABLE settings(key TEXT PRIMARY KEY, value TEXT)")
        // The list methods read columns by position, so adding or reordering columns here must be
        // matched in those reads and in onUpgrade.
        db.execSQL("CREATE TABLE shops(id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER, name TEXT, kind TEXT, kind_custom TEXT, province TEXT, area TEXT, business_mode TEXT, agent_name TEXT, owner_name TEXT, cashbox_opening INTEGER DEFAULT 0, last_close_at TEXT, created_at TEXT)")
        db.execSQL("CREATE TABLE shelves(id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER, shop_id INTEGER, name TEXT, min_amount INTEGER, max_amount INTEGER, profit_pct REAL, is_deleted INTEGER DEFAULT 0, client_ref TEXT)")
        db.execSQL("CREATE TABLE sales(id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER, shop_id INTEGER, amount INTEGER, shelf_id INTEGER, profit INTEGER, profit_pct REAL, note TEXT, unit TEXT, item_name TEXT, created_at TEXT, synced INTEGER DEFAULT 0, client_ref TEXT)")
        db.execSQL("CREATE TABLE customers(id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER, shop_id INTEGER, number INTEGER, name TEXT, phone TEXT, active INTEGER DEFAULT 1, client_ref TEXT)")
        db.execSQL("CREATE TABLE nasya(id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER, shop_id INTEGER, customer_id INTEGER, kind TEXT, lines_json TEXT, total INTEGER, balance_after INTEGER, due_text TEXT, created_at TEXT, synced INTEGER DEFAULT 0, client_ref TEXT)")
        db.execSQL("CREATE TABLE wholesalers(id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER, shop_id INTEGER, name TEXT, place TEXT, client_ref TEXT)")
        // wholesale_entries and expenses place synced before server_id and client_ref, the same
        // order onUpgrade gives them by appending; their readers take server_id from index 10 and
        // 7.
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
        db.execSQL("CREATE TABLE audit(id INTEGER PRIMARY KEY AUTOINCREMENT, shop_id INTEGER, kind TEXT, action TEXT, text TEXT, created_at TEXT)")
    }

    /**
     * The steps are cumulative, so an upgrade from version 1 runs every block in order.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Each column add is wrapped so a column that already exists does not stop the upgrade.
        if (oldVersion < 2) {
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
                // Backfills client_ref for older rows as 32 lowercase hex characters from 16
                // random bytes; rows made later get newRef's UUID text instead.
                db.execSQL("UPDATE $t SET client_ref = lower(hex(randomblob(16))) WHERE client_ref IS NULL")
            }
        }
        if (oldVersion < 3) {
            // IF NOT EXISTS lets these blocks run even when the table is already present.
            db.execSQL("CREATE TABLE IF NOT EXISTS envelope_moves(id INTEGER PRIMARY KEY AUTOINCREMENT, shop_id INTEGER, from_name TEXT, to_name TEXT, amount INTEGER, created_at TEXT, client_ref TEXT)")
        }
        if (oldVersion < 4) {
            db.execSQL("CREATE TABLE IF NOT EXISTS special_books(id INTEGER PRIMARY KEY AUTOINCREMENT, shop_id INTEGER, kind TEXT, title TEXT, f1 TEXT, f2 TEXT, f3 TEXT, amount INTEGER, status TEXT, note TEXT, created_at TEXT, client_ref TEXT)")
        }
        if (oldVersion < 5) {
            db.execSQL("CREATE TABLE IF NOT EXISTS audit(id INTEGER PRIMARY KEY AUTOINCREMENT, shop_id INTEGER, kind TEXT, action TEXT, text TEXT, created_at TEXT)")
        }
    }

    /**
     * Random UUID text, used as client_ref for new local rows and by upsert for server rows that
     * arrive without one.
     */
    fun newRef(): String = UUID.randomUUID().toString()

    /**
     * Empties each of the nineteen tables onCreate makes, inside one transaction, so either all
     * are emptied or none; the schema and the file stay.
     */
    fun wipeAll() {
        val db = getWritableDatabase()
        db.beginTransaction()
        try {
            listOf(
                "settings", "shops", "shelves", "sales", "customers",
                "nasya", "wholesalers", "wholesale_entries", "inventory", "expenses",
                "envelopes", "envelope_moves", "cashbox_closes", "reminders", "outbox", "documents", "rates", "audit", "special_books",
            ).forEach { db.delete(it, null, null) }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    // ---- helpers ---------------------------------------------------------

    private val kabul: TimeZone = TimeZone.getTimeZone("Asia/Kabul")

    // Closed whitelist — getClientRef() and getServerId() interpolate the name into SQL.
    private val SYNC_TABLES: Set<String> = setOf(
        "shelves", "sales", "customers", "nasya", "wholesalers",
        "wholesale_entries", "inventory", "expenses", "cashbox_closes", "reminders", "documents",
    )

    /** ISO-8601 in UTC — `yyyy-MM-dd'T'HH:mm:ss[.SSS]Z`. */
    private fun isoUtc(millis: Long): String {
        // A new formatter per call, since SimpleDateFormat instances are not thread-safe.
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        val s = f.format(Date(millis))
        // ms suffix only when non-zero
        val ms = ((millis % 1000) + 1000) % 1000
        // The double modulo keeps ms in 0..999 for negative millis too: 1500 gives a .500Z ending,
        // 3000 gives no fraction, and -1 gives ms 999 on the preceding second.
        return if (ms == 0L) "${s}Z" else "$s.${ms.toString().padStart(3, '0')}Z"
    }

    /** Strict ISO-8601 → epoch-ms parser. Accepts:
     *   `yyyy-MM-ddTHH:mm:ss`
     *   `yyyy-MM-ddTHH:mm:ss.SSS…` (truncated to 3)
     *   optional `Z` or `±HH:MM` / `±HHMM` suffix.
     *  Returns null for blank or non-matching input. */
    fun parseIsoMillis(s: String?): Long? {
        if (s.isNullOrBlank()) return null
        // The whole trimmed string must match, so a space instead of T or a date with no time
        // gives null.
        val m = Regex("""^(\d{4})-(\d{2})-(\d{2})T(\d{2}):(\d{2}):(\d{2})(\.\d+)?(Z|[+-]\d{2}:?\d{2})?$""")
            .matchEntire(s.trim()) ?: return null
        val g = m.groupValues
        val frac = g[7]
        val off = g[8]
        // Fields go into a cleared UTC calendar, so they are read as UTC before any offset is
        // applied; the month is shifted to Calendar's zero-based form.
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            clear()
            set(g[1].toInt(), g[2].toInt() - 1, g[3].toInt(), g[4].toInt(), g[5].toInt(), g[6].toInt())
        }
        var millis = cal.timeInMillis
        if (frac.isNotEmpty()) {
            // Digits after the point are padded or cut to milliseconds: .5 gives 500 and .123456
            // gives 123.
            val v = frac.substring(1).padEnd(3, '0').take(3).toLong()
            millis += v
        }
        if (off.isNotEmpty() && off != "Z") {
            val sign = if (off[0] == '-') -1 else 1
            val hm = off.substring(1).replace(":", "")
            val oh = hm.take(2).toInt()
            val om = hm.drop(2).toInt()
            // An offset marks local time ahead of UTC, so it is subtracted: +04:30 gives hm 0430,
            // 270 minutes and 16,200,000 ms less, while -0100 adds 3,600,000.
            millis -= sign * (oh * 60 + om) * 60_000L
        }
        return millis
    }

    /** Current time as an ISO-8601 UTC string. */
    fun nowIso(): String = isoUtc(System.currentTimeMillis())

    fun setSetting(key: String, value: String) {
        val cv = ContentValues().also { it.put("key", key); it.put("value", value) }
        // Replace on the key primary key makes this an insert-or-overwrite.
        getWritableDatabase().insertWithOnConflict("settings", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * fallback is returned only when no row exists for key.
     */
    fun getSetting(key: String, fallback: String? = null): String? =
        getReadableDatabase().rawQuery("SELECT value FROM settings WHERE key=?", arrayOf(key)).use {
            if (it.moveToFirst()) it.getString(0) else fallback
        }

    fun setFlag(key: String, value: Boolean) = setSetting(key, if (value) "1" else "0")

    /**
     * Only a stored 1 reads true and any other stored text reads false; fallback applies only when
     * the key has no row.
     */
    fun getFlag(key: String, fallback: Boolean = false): Boolean =
        getSetting(key)?.let { it == "1" } ?: fallback

    /**
     * created_at is always set to now; the other columns take shop's values as given.
     */
    fun insertShop(shop: Shop): Long {
        val cv = ContentValues().apply {
            put("server_id", shop.serverId); put("name", shop.name); put("kind", shop.kind)
            put("kind_custom", shop.kindCustom); put("province", shop.province); put("area", shop.area)
            put("business_mode", shop.businessMode); put("agent_name", shop.agentName)
            put("owner_name", shop.ownerName); put("created_at", nowIso()) }
        return getWritableDatabase().insert("shops", null, cv)
    }
    /**
     * Links the local shop to its server id.
     */
    fun updateShopServerId(localId: Long, serverId: Long) {
        val cv = ContentValues().apply { put("server_id", serverId) }
        getWritableDatabase().update("shops", cv, "id=?", arrayOf(localId.toString()))
    }
    /**
     * Sets the opening amount and the close time that expectedCashbox uses as the start of its
     * window.
     */
    fun updateShopCashbox(shopId: Long, opening: Long, lastCloseAt: String) {
        val cv = ContentValues().apply {
            put("cashbox_opening", opening); put("last_close_at", lastCloseAt) }
        getWritableDatabase().update("shops", cv, "id=?", arrayOf(shopId.toString()))
    }
    fun listShops(): List<Shop> {
        val out = mutableListOf<Shop>()
        // Columns are read by onCreate position; null text fields get the literal defaults shown,
        // and cashbox_opening comes from index 10.
        getReadableDatabase().rawQuery("SELECT * FROM shops ORDER BY id", null).use { c ->
            while (c.moveToNext()) out.add(Shop(
                c.getLong(0), c.getLongOrNull(1), c.getString(2), c.getString(3),
                c.getString(4) ?: "", c.getString(5) ?: "کابل", c.getString(6) ?: "",
                c.getString(7) ?: "پرچون", c.getString(8) ?: "حساب\u200cدار", c.getString(9) ?: "",
                c.getLong(10), c.getStringOrNull(11))) }
        return out
    }
    /**
     * Loads every shop and filters in memory.
     */
    fun getShop(id: Long): Shop? = listShops().firstOrNull { it.id == id }

    /**
     * Each DEFAULT_SHELVES entry is destructured into a name, an amount range pair and an optional
     * percent; a null percent leaves profit_pct NULL, and each shelf gets its own newRef.
     */
    fun seedShelves(shopId: Long) {
        val db = getWritableDatabase()
        for ((name, range, pct) in DEFAULT_SHELVES) {
            db.insert("shelves", null, ContentValues().apply {
                put("shop_id", shopId); put("name", name)
                put("min_amount", range.first); put("max_amount", range.second)
                if (pct != null) put("profit_pct", pct)
                put("client_ref", newRef()) })
        }
    }
    fun listShelves(shopId: Long): List<Shelf> {
        val out = mutableListOf<Shelf>()
        // Soft-deleted shelves are left out, and the min_amount order decides which shelf
        // findShelfForAmount returns first.
        getReadableDatabase().rawQuery(
            "SELECT * FROM shelves WHERE shop_id=? AND is_deleted=0 ORDER BY min_amount",
            arrayOf(shopId.toString())).use { c ->
            while (c.moveToNext()) out.add(Shelf(
                c.getLong(0), c.getLongOrNull(1), c.getLong(2), c.getString(3),
                c.getLong(4), c.getLong(5), c.getDoubleOrNull(6), c.getInt(7) == 1,
                c.getStringOrNull(8))) }
        return out
    }
    /**
     * Ranges are inclusive at both ends. With shelves 0..100 and 50..200, amount 80 is in both and
     * the 0..100 shelf wins because it sorts first; an amount outside every range gives null.
     */
    fun findShelfForAmount(shopId: Long, amount: Long): Shelf? =
        listShelves(shopId).firstOrNull { amount in it.minAmount..it.maxAmount }
    fun insertShelf(shelf: Shelf): Long {
        val cv = ContentValues().apply {
            put("shop_id", shelf.shopId); put("name", shelf.name)
            put("min_amount", shelf.minAmount); put("max_amount", shelf.maxAmount)
            if (shelf.profitPct != null) put("profit_pct", shelf.profitPct)
            put("client_ref", shelf.clientRef ?: newRef()) }
        return getWritableDatabase().insert("shelves", null, cv)
    }
    fun updateShelf(shelf: Shelf) {
        val cv = ContentValues().apply {
            put("name", shelf.name); put("min_amount", shelf.minAmount); put("max_amount", shelf.maxAmount)
            // Unlike insertShelf, a null percent is written as NULL here, so an existing percent
            // is cleared.
            if (shelf.profitPct != null) put("profit_pct", shelf.profitPct)
            else putNull("profit_pct") }
        getWritableDatabase().update("shelves", cv, "id=?", arrayOf(shelf.id.toString()))
    }
    fun deleteShelf(id: Long) {
        // Soft delete: the row stays for sync and for listShelvesIncludingDeleted and is only
        // hidden from listShelves.
        val cv = ContentValues().apply { put("is_deleted", 1) }
        getWritableDatabase().update("shelves", cv, "id=?", arrayOf(id.toString()))
    }

    fun insertSale(sale: Sale): Long {
        val cv = ContentValues().apply {
            put("shop_id", sale.shopId); put("amount", sale.amount)
            put("shelf_id", sale.shelfId); put("profit", sale.profit)
            if (sale.profitPct != null) put("profit_pct", sale.profitPct)
            put("note", sale.note); put("unit", sale.unit); put("item_name", sale.itemName)
            // An empty createdAt becomes now and a null clientRef gets a fresh one; synced keeps
            // its default 0, so unsyncedRowCount counts the row until stampServerId marks it.
            put("created_at", sale.createdAt.ifEmpty { nowIso() })
            put("client_ref", sale.clientRef ?: newRef()) }
        return getWritableDatabase().insert("sales", null, cv)
    }
    fun listSales(shopId: Long, limit: Int = 200): List<Sale> {
        val out = mutableListOf<Sale>()
        // Newest first by local id, with limit bound as a text parameter.
        getReadableDatabase().rawQuery(
            "SELECT * FROM sales WHERE shop_id=? ORDER BY id DESC LIMIT ?",
            arrayOf(shopId.toString(), limit.toString())).use { c ->
            while (c.moveToNext()) out.add(Sale(
                c.getLong(0), c.getLongOrNull(1), c.getLong(2), c.getLong(3),
                c.getLongOrNull(4), c.getLongOrNull(5), c.getDoubleOrNull(6),
                c.getString(7) ?: "", c.getString(8) ?: "", c.getString(9) ?: "",
                c.getString(10) ?: "", c.getInt(11) == 1, c.getStringOrNull(12))) }
        return out
    }
    /**
     * Midnight is taken in the Kabul zone (kabul), not the device zone, and then written as a UTC
     * instant, so "today" follows that zone's calendar day.
     */
    private fun startOfTodayKabul(): String {
        val cal = Calendar.getInstance(kabul)
        cal.set(Calendar.HOUR_OF_DAY, 0); cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0)
        // For a zone at UTC+4:30, local midnight comes out as 19:30 UTC of the previous day.
        return isoUtc(cal.timeInMillis)
    }
    /**
     * Returns sum of amount, sum of profit and row count since local midnight; the aggregate
     * always yields one row and COALESCE turns an empty day into zeros.
     */
    fun todayTotals(shopId: Long): Triple<Long, Long, Int> {
        val since = startOfTodayKabul()
        getReadableDatabase().rawQuery(
            "SELECT COALESCE(SUM(amount),0), COALESCE(SUM(profit),0), COUNT(*) " +
            "FROM sales WHERE shop_id=? AND created_at>=?",
            arrayOf(shopId.toString(), since)).use { c ->
            c.moveToFirst()
            return Triple(c.getLong(0), c.getLong(1), c.getInt(2)) }
    }
    fun todayNasyaTaken(shopId: Long): Long {
        val since = startOfTodayKabul()
        // Sums nasya totals of the two kind values in the query since local midnight, across all
        // customers.
        getReadableDatabase().rawQuery(
            "SELECT COALESCE(SUM(total),0) FROM nasya WHERE shop_id=? " +
            "AND kind IN ('برد','اصلاح-برد') AND created_at>=?",
            arrayOf(shopId.toString(), since)).use { c ->
            c.moveToFirst(); return c.getLong(0) }
    }
    fun rangeTotals(shopId: Long, days: Int): Triple<Long, Long, Long> {
        // A rolling window of days times 24 hours back from now, not aligned to midnight: days 7
        // reaches back 604,800,000 ms.
        val since = isoUtc(System.currentTimeMillis() - days * 86_400_000L)
        var sales = 0L; var profit = 0L; var expenses = 0L
        getReadableDatabase().rawQuery(
            "SELECT COALESCE(SUM(amount),0), COALESCE(SUM(profit),0) FROM sales " +
            "WHERE shop_id=? AND created_at>=?",
            arrayOf(shopId.toString(), since)).use { c ->
            if (c.moveToFirst()) { sales = c.getLong(0); profit = c.getLong(1) } }
        // Expenses here include every method, not only cash.
        getReadableDatabase().rawQuery(
            "SELECT COALESCE(SUM(amount),0) FROM expenses WHERE shop_id=? AND created_at>=?",
            arrayOf(shopId.toString(), since)).use { c ->
            if (c.moveToFirst()) expenses = c.getLong(0) }
        return Triple(sales, profit, expenses)
    }
    fun rangeSalesCountAndByShelf(shopId: Long, days: Int): Pair<Int, Map<Long?, Long>> {
        val since = isoUtc(System.currentTimeMillis() - days * 86_400_000L)
        val map = LinkedHashMap<Long?, Long>(); var count = 0
        // One row per shelf_id, with sales that have no shelf grouped under a null key; count adds
        // the group counts. Example: shelf 1 with 3 sales and null with 2 give count 5.
        getReadableDatabase().rawQuery(
            "SELECT shelf_id, COALESCE(SUM(amount),0), COUNT(*) FROM sales " +
            "WHERE shop_id=? AND created_at>=? GROUP BY shelf_id",
            arrayOf(shopId.toString(), since)).use { c ->
            while (c.moveToNext()) {
                map[c.getLongOrNull(0)] = c.getLong(1); count += c.getInt(2) } }
        return Pair(count, map)
    }
    // روزانه فروش (بر حسب روز کابل)
    fun dailySales(shopId: Long, days: Int): List<Pair<String, Long>> {
        // Sales are bucketed by calendar day in the kabul zone, using yyyy-MM-dd keys.
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).apply { timeZone = kabul }
        val cal = Calendar.getInstance(kabul).apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        // start is local midnight days-1 days back, so days 7 covers today plus the six days
        // before it.
        val start = (cal.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -(days - 1)) }
        val since = isoUtc(start.timeInMillis)
        val map = mutableMapOf<String, Long>()
        getReadableDatabase().rawQuery(
            "SELECT created_at, amount FROM sales WHERE shop_id=? AND created_at>=?",
            arrayOf(shopId.toString(), since)).use { c ->
            while (c.moveToNext()) { val ms = parseIsoMillis(c.getString(0)) ?: continue
                val key = fmt.format(java.util.Date(ms)); map[key] = (map[key] ?: 0L) + c.getLong(1) } }
        // One entry per day, oldest first, with 0 for days without sales; days 0 gives an empty
        // list.
        return (0 until days).map { i ->
            val d = (cal.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -(days - 1 - i)) }
            val key = fmt.format(d.time); key to (map[key] ?: 0L)
        }
    }

    /**
     * Highest number used in the shop plus one, inactive customers included, so numbers are not
     * handed out twice; a shop with no customers gets 1.
     */
    fun nextCustomerNumber(shopId: Long): Int {
        getReadableDatabase().rawQuery(
            "SELECT COALESCE(MAX(number),0) FROM customers WHERE shop_id=?",
            arrayOf(shopId.toString())).use { c -> c.moveToFirst(); return c.getInt(0) + 1 }
    }

    // ---- customers ----
    fun updateCustomerServerId(localId: Long, serverId: Long, serverNumber: Int?) {
        // number is overwritten only when the server sent one.
        ContentValues().apply {
            put("server_id", serverId)
            if (serverNumber != null) put("number", serverNumber)
        }.let { writableDatabase.update("customers", it, "id=?", arrayOf(localId.toString())) }
    }

    fun insertCustomer(customer: Customer): Long {
        val cv = ContentValues()
        cv.put("shop_id", customer.shopId); cv.put("number", customer.number); cv.put("name", customer.name); cv.put("phone", customer.phone)
        cv.put("client_ref", customer.clientRef ?: newRef())
        return writableDatabase.insert("customers", null, cv)
    }
    fun listCustomers(shopId: Long): List<Customer> {
        val out = mutableListOf<Customer>()
        // Only active customers, ordered by their shop number.
        readableDatabase.rawQuery("SELECT * FROM customers WHERE shop_id=? AND active=1 ORDER BY number", arrayOf(shopId.toString())).use { c ->
            while (c.moveToNext()) out.add(
                Customer(c.getLong(0), c.getLongOrNull(1), c.getLong(2), c.getInt(3), c.getString(4) ?: "", c.getString(5) ?: "", c.getInt(6) == 1, c.getStringOrNull(7))
            )
        }
        return out
    }
    /**
     * Compared after trimming both sides, with case as stored; among duplicate names the lowest
     * number wins.
     */
    fun findCustomerByName(shopId: Long, name: String): Customer? =
        listCustomers(shopId).firstOrNull { it.name.trim() == name.trim() }
    fun deactivateCustomer(id: Long) {
        // Deactivation keeps the row, so nasya history stays and the number stays reserved.
        val cv = ContentValues(); cv.put("active", 0)
        writableDatabase.update("customers", cv, "id=?", arrayOf(id.toString()))
    }

    // ---- nasya ----
    fun linesToJson(lines: List<NasyaLine>): String {
        // Each line becomes an object with item, qty and line_total, the keys linesFromJson reads
        // back.
        val arr = JSONArray()
        lines.forEach { arr.put(JSONObject().apply { put("item", it.item); put("qty", it.qty); put("line_total", it.lineTotal) }) }
        return arr.toString()
    }
    fun linesFromJson(json: String): List<NasyaLine> {
        val out = mutableListOf<NasyaLine>()
        // A parse error ends the loop quietly; lines read before the bad entry are still returned,
        // and text that is not a JSON array gives an empty list.
        try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                out.add(NasyaLine(o.getString("item"), o.getDouble("qty"), o.getLong("line_total")))
            }
        } catch (_: Exception) {}
        return out
    }
    /** Positive = customer owes the shop. */
    fun customerBalance(shopId: Long, customerId: Long): Long {
        var total = 0L
        // Adds the total for the two kind values tested below and subtracts it for any other kind.
        // Example: 500 and 100 of those kinds plus 200 of another give 400.
        readableDatabase.rawQuery("SELECT kind, total FROM nasya WHERE shop_id=? AND customer_id=?", arrayOf(shopId.toString(), customerId.toString())).use { c ->
            while (c.moveToNext()) {
                val kind = c.getString(0); val t = c.getLong(1)
                total += if (kind == "\u0628\u0631\u062f" || kind == "\u0627\u0635\u0644\u0627\u062d-\u0628\u0631\u062f") t else -t
            }
        }
        return total
    }
    fun insertNasya(entry: NasyaEntry): Long {
        val cv = ContentValues()
        cv.put("shop_id", entry.shopId); cv.put("customer_id", entry.customerId); cv.put("kind", entry.kind)
        cv.put("lines_json", linesToJson(entry.lines)); cv.put("total", entry.total); cv.put("balance_after", entry.balanceAfter)
        // Same defaults as insertSale: empty createdAt becomes now, a null clientRef gets newRef,
        // synced stays 0.
        cv.put("due_text", entry.dueText); cv.put("created_at", entry.createdAt.ifEmpty { nowIso() })
        cv.put("client_ref", entry.clientRef ?: newRef())
        return writableDatabase.insert("nasya", null, cv)
    }
    fun listNasya(shopId: Long, customerId: Long): List<NasyaEntry> {
        val out = mutableListOf<NasyaEntry>()
        // The newest 200 rows; a null kind reads back as the literal default, and lines are parsed
        // from the stored JSON.
        readableDatabase.rawQuery("SELECT * FROM nasya WHERE shop_id=? AND customer_id=? ORDER BY id DESC LIMIT 200", arrayOf(shopId.toString(), customerId.toString())).use { c ->
            while (c.moveToNext()) out.add(
                NasyaEntry(c.getLong(0), c.getLongOrNull(1), c.getLong(2), c.getLong(3), c.getString(4) ?: "\u0628\u0631\u062f",
                    linesFromJson(c.getString(5) ?: "[]"), c.getLong(6), c.getLong(7),
                    c.getString(8) ?: "", c.getString(9) ?: "", c.getInt(10) == 1, c.getStringOrNull(11))
            )
        }
        return out
    }
    /**
     * Only positive balances of active customers count, so a customer in credit does not lower the
     * total; runs one balance query per customer.
     */
    fun totalOwedToShop(shopId: Long): Long =
        listCustomers(shopId).sumOf { kotlin.math.max(0L, customerBalance(shopId, it.id)) }

    // ---- wholesalers ----
    fun insertWholesaler(w: Wholesaler): Long {
        val cv = ContentValues()
        cv.put("shop_id", w.shopId); cv.put("name", w.name); cv.put("place", w.place)
        cv.put("client_ref", w.clientRef ?: newRef())
        return writableDatabase.insert("wholesalers", null, cv)
    }
    fun listWholesalers(shopId: Long): List<Wholesaler> {
        val out = mutableListOf<Wholesaler>()
        readableDatabase.rawQuery("SELECT * FROM wholesalers WHERE shop_id=? ORDER BY id", arrayOf(shopId.toString())).use { c ->
            while (c.moveToNext()) out.add(Wholesaler(c.getLong(0), c.getLongOrNull(1), c.getLong(2), c.getString(3) ?: "", c.getString(4) ?: "", c.getStringOrNull(5)))
        }
        return out
    }
    fun wholesalerBalance(shopId: Long, wholesalerId: Long): Long {
        var total = 0L
        // Same sign rule as customerBalance, with this table's two kind values added and any other
        // kind subtracted.
        readableDatabase.rawQuery("SELECT kind, total FROM wholesale_entries WHERE shop_id=? AND wholesaler_id=?", arrayOf(shopId.toString(), wholesalerId.toString())).use { c ->
            while (c.moveToNext()) {
                val kind = c.getString(0); val t = c.getLong(1)
                total += if (kind == "\u06af\u0631\u0641\u062a\u0645" || kind == "\u0627\u0635\u0644\u0627\u062d-\u06af\u0631\u0641\u062a\u0645") t else -t
            }
        }
        return total
    }
    fun insertWholesaleEntry(e: WholesaleEntry): Long {
        val cv = ContentValues()
        cv.put("shop_id", e.shopId); cv.put("wholesaler_id", e.wholesalerId); cv.put("kind", e.kind)
        cv.put("lines_json", linesToJson(e.lines)); cv.put("total", e.total); cv.put("balance_after", e.balanceAfter)
        cv.put("due_text", e.dueText); cv.put("created_at", e.createdAt.ifEmpty { nowIso() })
        cv.put("client_ref", e.clientRef ?: newRef())
        return writableDatabase.insert("wholesale_entries", null, cv)
    }
    fun listWholesaleEntries(shopId: Long, wholesalerId: Long): List<WholesaleEntry> {
        val out = mutableListOf<WholesaleEntry>()
        // server_id comes from column 10 and synced from 9, because this table keeps them after
        // created_at in the onCreate order.
        readableDatabase.rawQuery("SELECT * FROM wholesale_entries WHERE shop_id=? AND wholesaler_id=? ORDER BY id DESC LIMIT 200", arrayOf(shopId.toString(), wholesalerId.toString())).use { c ->
            while (c.moveToNext()) out.add(
                WholesaleEntry(c.getLong(0), c.getLongOrNull(10), c.getLong(1), c.getLong(2), c.getString(3) ?: "\u06af\u0631\u0641\u062a\u0645", linesFromJson(c.getString(4) ?: "[]"),
                    c.getLong(5), c.getLong(6), c.getString(7) ?: "", c.getString(8) ?: "", c.getInt(9) == 1, c.getStringOrNull(11))
            )
        }
        return out
    }

    // ---- inventory ----
    fun insertInventory(item: InventoryItem): Long {
        val cv = ContentValues()
        cv.put("shop_id", item.shopId); cv.put("name", item.name); cv.put("unit", item.unit); cv.put("qty", item.qty)
        // Optional fields are put only when present, leaving those columns NULL otherwise.
        item.lowLimit?.let { cv.put("low_limit", it) }; item.expiry?.let { cv.put("expiry", it) }
        item.buyPrice?.let { cv.put("buy_price", it) }; item.sellPrice?.let { cv.put("sell_price", it) }
        cv.put("client_ref", item.clientRef ?: newRef())
        return writableDatabase.insert("inventory", null, cv)
    }
    fun listInventory(shopId: Long): List<InventoryItem> {
        val out = mutableListOf<InventoryItem>()
        readableDatabase.rawQuery("SELECT * FROM inventory WHERE shop_id=? ORDER BY name", arrayOf(shopId.toString())).use { c ->
            while (c.moveToNext()) out.add(
                InventoryItem(c.getLong(0), c.getLongOrNull(1), c.getLong(2), c.getString(3) ?: "", c.getString(4) ?: "\u062f\u0627\u0646\u0647",
                    c.getDouble(5), c.getDoubleOrNull(6), c.getStringOrNull(7), c.getLongOrNull(8), c.getLongOrNull(9), c.getStringOrNull(10))
            )
        }
        return out
    }
    fun updateInventoryQty(id: Long, qty: Double, reason: String) {
        val cv = ContentValues(); cv.put("qty", qty)
        writableDatabase.update("inventory", cv, "id=?", arrayOf(id.toString()))
    }
    fun deleteInventory(id: Long) {
        // Hard delete, unlike shelves and customers.
        writableDatabase.delete("inventory", "id=?", arrayOf(id.toString()))
    }

    /** One local audit row: what was done ([kind], [action]) and a readable [text] of it. */
    fun audit(shopId: Long, kind: String, action: String, text: String) {
        // audit rows carry no client_ref or synced column and are not in SYNC_TABLES.
        writableDatabase.insert("audit", null, ContentValues().apply {
            put("shop_id", shopId); put("kind", kind); put("action", action); put("text", text); put("created_at", nowIso())
        })
    }

    // ---- expenses ----
    fun insertExpense(e: Expense): Long {
        val cv = ContentValues()
        cv.put("shop_id", e.shopId); cv.put("amount", e.amount); cv.put("category", e.category)
        cv.put("method", e.method); cv.put("created_at", e.createdAt.ifEmpty { nowIso() })
        cv.put("client_ref", e.clientRef ?: newRef())
        return writableDatabase.insert("expenses", null, cv)
    }
    fun listExpenses(shopId: Long, limit: Int = 100): List<Expense> {
        val out = mutableListOf<Expense>()
        // Newest first; server_id comes from column 7 and client_ref from 8.
        readableDatabase.rawQuery("SELECT * FROM expenses WHERE shop_id=? ORDER BY id DESC LIMIT ?", arrayOf(shopId.toString(), limit.toString())).use { c ->
            while (c.moveToNext()) out.add(
                Expense(c.getLong(0), c.getLongOrNull(7), c.getLong(1), c.getLong(2), c.getString(3) ?: "\u0645\u062a\u0641\u0631\u0642\u0647", c.getString(4) ?: "cash", c.getString(5) ?: "", c.getInt(6) == 1, c.getStringOrNull(8))
            )
        }
        return out
    }

    fun todayExpenses(shopId: Long): Long {
        val since = startOfTodayKabul()
        // Sums every method, while expectedCashbox counts only cash expenses.
        return getReadableDatabase().rawQuery("SELECT COALESCE(SUM(amount),0) FROM expenses WHERE shop_id=? AND created_at>=?", arrayOf(shopId.toString(), since)).use { it.moveToFirst(); it.getLong(0) }
    }

    // ---------- Envelopes ----------
    fun seedEnvelopes(shopId: Long) {
        val db = getWritableDatabase()
        // One zero-balance row per name in ENVELOPE_DEFAULTS; envelopes has no unique name
        // constraint, so a second call adds another row per name.
        for (name in ENVELOPE_DEFAULTS) db.insert("envelopes", null, ContentValues().apply {
            put("shop_id", shopId); put("name", name); put("balance", 0)
        })
    }

    fun listEnvelopes(shopId: Long): List<Envelope> {
        val out = mutableListOf<Envelope>()
        getReadableDatabase().rawQuery("SELECT * FROM envelopes WHERE shop_id=? ORDER BY id", arrayOf(shopId.toString())).use { c ->
            while (c.moveToNext()) out.add(
                Envelope(
                    c.getLong(0),
                    c.getLong(1),
                    c.getString(2) ?: "",
                    c.getLong(3)
                )
            )
        }
        return out
    }

    fun updateEnvelopeBalance(id: Long, balance: Long) {

        // Sets the stored balance directly, with no move row; transferEnvelope writes both
        // together.
        getWritableDatabase().update("envelopes", ContentValues().apply { put("balance", balance) }, "id=?", arrayOf(id.toString()))
    }

    // Σ (cashbox→envelope amounts) − Σ (envelope→cashbox amounts) after `since` — the
    // component the cashbox rule subtracts for net envelope funding.
    fun netEnvelopeFunding(shopId: Long, since: String): Long {
        // The cashbox appears in move rows under this name, the same literal transferEnvelope
        // writes as from_name or to_name.
        val cashbox = "صندوق"

        // Example: since the cutoff, 300 moved out of the cashbox, 100 moved back and 50 went
        // between two envelopes, giving 300 − 100 + 0 = 200. The comparison is strict, so a move
        // stamped exactly at since is left out.
        return getReadableDatabase().rawQuery(
            "SELECT COALESCE(SUM(CASE WHEN from_name=? THEN amount WHEN to_name=? THEN -amount ELSE 0 END),0) FROM envelope_moves WHERE shop_id=? AND created_at>?",

            arrayOf(cashbox, cashbox, shopId.toString(), since)

        ).use { it.moveToFirst(); it.getLong(0) }
    }

    /**
     * Move `amount` between the cashbox and a named envelope. Validation is
     * [EnvelopeTransfer]; the move row and the envelope balance commit in ONE transaction,
     * so a failed save never leaves a half-applied state.
     */
    fun transferEnvelope(shopId: Long, envelopeId: Long, amount: Long, fund: Boolean): EnvelopeTransferResult {
        // The envelope must belong to shopId; otherwise an error result is returned before
        // anything is written.
        val env = listEnvelopes(shopId).firstOrNull { it.id == envelopeId }
            ?: return EnvelopeTransferResult.Error("این پاکت نیست.")
        // The current expected cashbox is what validateFund checks the amount against; a non-null
        // message means no write.
        val cashbox = expectedCashbox(shopId)
        val error = if (fund)
            EnvelopeTransfer.validateFund(amount, cashbox)
        else
            EnvelopeTransfer.validateWithdraw(amount, env.balance, env.name)
        if (error != null) return EnvelopeTransferResult.Error(error)

        val (fromName, toName) =
            if (fund) "صندوق" to env.name else env.name to "صندوق"
        // Example: funding 200 with cashbox 1000 and envelope 50 gives envelope 250 and cashbox
        // 800; withdrawing 200 from 250 gives 50 and cashbox back to 1000. The cashbox figure is
        // only returned, since expectedCashbox derives it from the move rows.
        val newBalance = if (fund) env.balance + amount else env.balance - amount
        val newCashbox = if (fund) cashbox - amount else cashbox + amount
        val ref = newRef()

        val d = getWritableDatabase()
        d.beginTransaction()
        try {
            val moveId = d.insert("envelope_moves", null, ContentValues().apply {
                put("shop_id", shopId); put("from_name", fromName); put("to_name", toName)
                put("amount", amount); put("created_at", nowIso()); put("client_ref", ref)
            })
            // Returning here skips setTransactionSuccessful, so the finally block rolls the
            // transaction back.
            if (moveId < 0) return EnvelopeTransferResult.Error("ثبت نشد — دوباره بگو.")
            d.update("envelopes", ContentValues().apply { put("balance", newBalance) }, "id=?", arrayOf(envelopeId.toString()))
            // Marks the move insert and the balance update to commit together when endTransaction
            // runs.
            d.setTransactionSuccessful()
            return EnvelopeTransferResult.Ok(
                moveId, ref, fromName, toName, newCashbox, newBalance
            )
        } finally {
            d.endTransaction()
        }
    }

    fun listEnvelopeMoves(shopId: Long, limit: Int = 20): List<EnvelopeMove> {
        val out = mutableListOf<EnvelopeMove>()
        // Newest first, at most limit rows.
        getReadableDatabase().rawQuery(

            "SELECT * FROM envelope_moves WHERE shop_id=? ORDER BY id DESC LIMIT ?",

            arrayOf(shopId.toString(), limit.toString())

        ).use { c ->

            while (c.moveToNext()) out.add(EnvelopeMove(c.getLong(0), c.getLong(1), c.getString(2) ?: "", c.getString(3) ?: "", c.getLong(4), c.getString(5) ?: "", c.getStringOrNull(6)))
        }

        return out
    }

    // ---------- Cashbox closes ----------
    fun insertCashboxClose(close: CashboxClose): Long = getWritableDatabase().insert("cashbox_closes", null, ContentValues().apply {
        put("shop_id", close.shopId); put("expected", close.expected); put("counted", close.counted); put("diff", close.diff)
        put("created_at", close.createdAt.ifEmpty { nowIso() }); put("client_ref", close.clientRef ?: newRef())
    })

    /**
     * The newest close by local id, or null when the shop has none; server_id comes from column 6.
     */
    fun lastCashboxClose(shopId: Long): CashboxClose? = getReadableDatabase().rawQuery(

        "SELECT * FROM cashbox_closes WHERE shop_id=? ORDER BY id DESC LIMIT 1",

        arrayOf(shopId.toString())

    ).use { c ->
        if (!c.moveToFirst()) return null
        CashboxClose(c.getLong(0), c.getLongOrNull(6), c.getLong(1), c.getLong(2), c.getLong(3), c.getLong(4), c.getString(5) ?: "", c.getStringOrNull(7))
    }

    /**
     * What the drawer SHOULD hold right now: opening + sales + nasya receipts − cash
     * expenses − wholesale payments − net envelope funding, all *since the last close*.
     */
    fun expectedCashbox(shopId: Long): Long {
        // An unknown shop gives 0.
        val shop = getShop(shopId) ?: return 0L
        // With no close yet, the cutoff is the epoch string, so every row of the shop counts.
        val since = shop.lastCloseAt ?: "1970-01-01T00:00:00Z"
        // Each sum binds the shop id and since; all comparisons are strict, so a row stamped
        // exactly at the close time is left out.
        fun sum(sql: String) = getReadableDatabase().rawQuery(sql, arrayOf(shopId.toString(), since))
            .use { c -> if (c.moveToFirst()) c.getLong(0) else 0L }
        val periodSales = sum("SELECT COALESCE(SUM(amount),0) FROM sales WHERE shop_id=? AND created_at>?")
        // Only expenses whose method is cash come out of the drawer.
        val periodExpenses = sum("SELECT COALESCE(SUM(amount),0) FROM expenses WHERE shop_id=? AND method='cash' AND created_at>?")
        // Only nasya rows of the receipt kind in the query add to the drawer, and only wholesale
        // entries of the payment kind in the next query subtract.
        val periodNasya = sum("SELECT COALESCE(SUM(total),0) FROM nasya WHERE shop_id=? AND kind='رسید' AND created_at>?")
        val periodWholesale = sum("SELECT COALESCE(SUM(total),0) FROM wholesale_entries WHERE shop_id=? AND kind='دادم' AND created_at>?")
        // Example: opening 1000, sales 500, receipts 200, cash expenses 100, wholesale payments
        // 300 and net envelope funding 50 give 1000 + 500 + 200 − 100 − 300 − 50 = 1250.
        return shop.cashboxOpening + periodSales + periodNasya - periodExpenses - periodWholesale - netEnvelopeFunding(shopId, since)
    }

    // ---------- Reminders ----------
    fun insertReminder(r: Reminder): Long = getWritableDatabase().insert("reminders", null, ContentValues().apply {
        // done keeps its default 0, so the reminder shows in listReminders.
        put("shop_id", r.shopId); put("text", r.text); put("due_date", r.dueDate); put("client_ref", r.clientRef ?: newRef())
    })

    fun listReminders(shopId: Long): List<Reminder> {
        val out = mutableListOf<Reminder>()
        // Open reminders only, oldest first.
        getReadableDatabase().rawQuery("SELECT * FROM reminders WHERE shop_id=? AND done=0 ORDER BY id", arrayOf(shopId.toString())).use { c ->
            while (c.moveToNext()) out.add(Reminder(c.getLong(0), c.getLongOrNull(5), c.getLong(1), c.getString(2) ?: "", c.getString(3) ?: "", c.getInt(4) == 1, c.getStringOrNull(6)))
        }
        return out
    }

    fun markReminderDone(id: Long) {

        getWritableDatabase().update("reminders", ContentValues().apply { put("done", 1) }, "id=?", arrayOf(id.toString()))
    }

    fun updateReminderDueDate(id: Long, dueDate: String) {

        getWritableDatabase().update("reminders", ContentValues().apply { put("due_date", dueDate) }, "id=?", arrayOf(id.toString()))
    }

    // ---------- Outbox ----------
    fun enqueueOutbox(method: String, path: String, bodyJson: String) {

        // tries starts at its default 0; bumpOutboxTries raises it.
        getWritableDatabase().insert("outbox", null, ContentValues().apply { put("method", method); put("path", path); put("body_json", bodyJson); put("created_at", nowIso()) })
    }

    fun listOutbox(): List<OutboxItem> {
        val out = mutableListOf<OutboxItem>()
        // Oldest first and at most 100 per call; pendingSyncCount counts all rows.
        getReadableDatabase().rawQuery("SELECT * FROM outbox ORDER BY id LIMIT 100", null).use { c ->
            while (c.moveToNext()) out.add(OutboxItem(c.getLong(0), c.getString(1) ?: "", c.getString(2) ?: "", c.getString(3) ?: "", c.getInt(4)))
        }
        return out
    }

    fun deleteOutbox(id: Long) {

        getWritableDatabase().delete("outbox", "id=?", arrayOf(id.toString()))
    }

    fun bumpOutboxTries(id: Long) {

        // The id is bound as an argument and the increment happens in SQL, so no read is needed
        // first.
        getWritableDatabase().execSQL("UPDATE outbox SET tries=tries+1 WHERE id=?", arrayOf<Any>(id))
    }

    fun pendingSyncCount(): Int {

        return getReadableDatabase().rawQuery("SELECT COUNT(*) FROM outbox", null).use { it.moveToFirst(); it.getInt(0) }
    }

    // ---------- Sync bookkeeping ----------
    /** Client ref of a local row (null for non-synced tables). */
    fun getClientRef(table: String, localId: Long): String? {
        // The membership test comes before the name is put into the SQL text; any other name gives
        // null without a query.
        if (table !in SYNC_TABLES) return null
        return getReadableDatabase().rawQuery("SELECT client_ref FROM $table WHERE id=?", arrayOf(localId.toString())).use { if (it.moveToFirst()) it.getStringOrNull(0) else null }
    }

    fun getServerId(table: String, localId: Long): Long? {
        if (table !in SYNC_TABLES) return null
        return getReadableDatabase().rawQuery("SELECT server_id FROM $table WHERE id=?", arrayOf(localId.toString())).use { if (it.moveToFirst()) it.getLongOrNull(0) else null }
    }

    /**
     * Records the server id once the server has a row. Optional values are written only for the
     * table they belong to, and synced is set only for the four tables that have it. Example:
     * customers with number 7 and profit 10 sets number 7 and ignores profit.
     */
    fun stampServerId(table: String, localId: Long, serverId: Long, number: Int? = null, balanceAfter: Long? = null, profit: Long? = null, profitPct: Double? = null) {
        if (table !in SYNC_TABLES) return
        val cv = ContentValues()
        cv.put("server_id", serverId)
        if (number != null && table == "customers") cv.put("number", number)
        if (balanceAfter != null && table in setOf("nasya", "wholesale_entries")) cv.put("balance_after", balanceAfter)
        if (profit != null && table == "sales") cv.put("profit", profit)
        if (profitPct != null && table == "sales") cv.put("profit_pct", profitPct)
        if (table in setOf("sales", "nasya", "expenses", "wholesale_entries")) cv.put("synced", 1)
        writableDatabase.update(table, cv, "id=?", arrayOf(localId.toString()))
    }

    /**
     * Includes soft-deleted shelves, unlike listShelves.
     */
    fun listShelvesIncludingDeleted(shopId: Long): List<Shelf> {
        val out = mutableListOf<Shelf>()
        readableDatabase.rawQuery("SELECT * FROM shelves WHERE shop_id=? ORDER BY min_amount", arrayOf(shopId.toString())).use { c ->
            while (c.moveToNext()) out.add(
                Shelf(c.getLong(0), c.getLongOrNull(1), c.getLong(2), c.getString(3), c.getLong(4), c.getLong(5), c.getDoubleOrNull(6), c.getInt(7) == 1, c.getStringOrNull(8))
            )
        }
        return out
    }

    fun listCustomersIncludingInactive(shopId: Long): List<Customer> {
        val out = mutableListOf<Customer>()
        // Includes inactive customers, unlike listCustomers.
        readableDatabase.rawQuery("SELECT * FROM customers WHERE shop_id=? ORDER BY number", arrayOf(shopId.toString())).use { c ->
            while (c.moveToNext()) out.add(
                Customer(c.getLong(0), c.getLongOrNull(1), c.getLong(2), c.getInt(3), c.getString(4) ?: "", c.getString(5) ?: "", c.getInt(6) == 1, c.getStringOrNull(7))
            )
        }
        return out
    }

    fun listNasyaAll(shopId: Long): List<NasyaEntry> {
        val out = mutableListOf<NasyaEntry>()
        // Every entry of the shop, oldest first, with no row limit.
        readableDatabase.rawQuery("SELECT * FROM nasya WHERE shop_id=? ORDER BY id", arrayOf(shopId.toString())).use { c ->
            while (c.moveToNext()) out.add(
                NasyaEntry(c.getLong(0), c.getLongOrNull(1), c.getLong(2), c.getLong(3), c.getString(4) ?: "برد", linesFromJson(c.getString(5) ?: "[]"), c.getLong(6), c.getLong(7), c.getString(8) ?: "", c.getString(9) ?: "", c.getInt(10) == 1, c.getStringOrNull(11))
            )
        }
        return out
    }

    fun listWholesaleEntriesAll(shopId: Long): List<WholesaleEntry> {
        val out = mutableListOf<WholesaleEntry>()
        // Every entry of the shop, oldest first, with server_id from column 10.
        readableDatabase.rawQuery("SELECT * FROM wholesale_entries WHERE shop_id=? ORDER BY id", arrayOf(shopId.toString())).use { c ->
            while (c.moveToNext()) out.add(
                WholesaleEntry(c.getLong(0), c.getLongOrNull(10), c.getLong(1), c.getLong(2), c.getString(3) ?: "گرفتم", linesFromJson(c.getString(4) ?: "[]"), c.getLong(5), c.getLong(6), c.getString(7) ?: "", c.getString(8) ?: "", c.getInt(9) == 1, c.getStringOrNull(11))
            )
        }
        return out
    }

    fun listCashboxClosesAll(shopId: Long): List<CashboxClose> {
        val out = mutableListOf<CashboxClose>()
        // Every close of the shop, oldest first.
        readableDatabase.rawQuery("SELECT * FROM cashbox_closes WHERE shop_id=? ORDER BY id", arrayOf(shopId.toString())).use { c ->
            while (c.moveToNext()) out.add(
                CashboxClose(c.getLong(0), c.getLongOrNull(6), c.getLong(1), c.getLong(2), c.getLong(3), c.getLong(4), c.getString(5) ?: "", c.getStringOrNull(7))
            )
        }
        return out
    }

    fun listRemindersIncludingDone(shopId: Long): List<Reminder> {
        val out = mutableListOf<Reminder>()
        // Both open and done reminders, oldest first.
        readableDatabase.rawQuery("SELECT * FROM reminders WHERE shop_id=? ORDER BY id", arrayOf(shopId.toString())).use { c ->
            while (c.moveToNext()) out.add(
                Reminder(c.getLong(0), c.getLongOrNull(5), c.getLong(1), c.getString(2) ?: "", c.getString(3) ?: "", c.getInt(4) == 1, c.getStringOrNull(6))
            )
        }
        return out
    }

    /**
     * Any time or ref on e is not used: each row gets now and a new ref, and a null amount leaves
     * the column NULL.
     */
    fun insertSpecialBook(e: SpecialBookEntry): Long {
        val cv = ContentValues()
        cv.put("shop_id", e.shopId)
        cv.put("kind", e.kind)
        cv.put("title", e.title)
        cv.put("f1", e.f1)
        cv.put("f2", e.f2)
        cv.put("f3", e.f3)
        if (e.amount != null) cv.put("amount", e.amount)
        cv.put("status", e.status)
        cv.put("note", e.note)
        cv.put("created_at", nowIso())
        cv.put("client_ref", newRef())
        return writableDatabase.insert("special_books", null, cv)
    }

    fun listSpecialBooks(shopId: Long, kind: String): List<SpecialBookEntry> {
        val out = mutableListOf<SpecialBookEntry>()
        // Filtered by kind, newest first.
        readableDatabase.rawQuery(
            "SELECT * FROM special_books WHERE shop_id=? AND kind=? ORDER BY id DESC",
            arrayOf(shopId.toString(), kind)
        ).use { c ->
            while (c.moveToNext()) out.add(
                SpecialBookEntry(c.getLong(0), c.getLong(1), c.getString(2) ?: "", c.getString(3) ?: "",
                    c.getString(4) ?: "", c.getString(5) ?: "", c.getString(6) ?: "", c.getLongOrNull(7),
                    c.getString(8) ?: "", c.getString(9) ?: "", c.getString(10) ?: "", c.getStringOrNull(11))
            )
        }
        return out
    }

    fun updateSpecialBookStatus(id: Long, status: String) {
        val cv = ContentValues(); cv.put("status", status)
        writableDatabase.update("special_books", cv, "id=?", arrayOf(id.toString()))
    }

    fun deleteSpecialBook(id: Long) {
        writableDatabase.delete("special_books", "id=?", arrayOf(id.toString()))
    }

    fun listDocumentsFull(shopId: Long): List<Document> {
        val out = mutableListOf<Document>()
        // Newest first; server_id comes from column 7 and client_ref from 8.
        readableDatabase.rawQuery("SELECT * FROM documents WHERE shop_id=? ORDER BY id DESC", arrayOf(shopId.toString())).use { c ->
            while (c.moveToNext()) out.add(
                Document(c.getLong(0), c.getLongOrNull(7), c.getLong(1), c.getString(2) ?: "", c.getString(3) ?: "",
                    c.getString(4) ?: "", c.getLong(5), c.getString(6) ?: "", c.getStringOrNull(8))
            )
        }
        return out
    }

    /**
     * linkedType "" and linkedId 0 are stored when no link is given.
     */
    fun insertDocument(shopId: Long, title: String, path: String, linkedType: String = "", linkedId: Long = 0L): Long {
        val cv = ContentValues()
        cv.put("shop_id", shopId)
        cv.put("title", title)
        cv.put("path", path)
        cv.put("linked_type", linkedType)
        cv.put("linked_id", linkedId)
        cv.put("created_at", nowIso())
        cv.put("client_ref", newRef())
        return writableDatabase.insert("documents", null, cv)
    }

    /**
     * Light listing of id, title and created_at only, newest first.
     */
    fun listDocuments(shopId: Long): List<Triple<Long, String, String>> {
        val out = mutableListOf<Triple<Long, String, String>>()
        readableDatabase.rawQuery(
            "SELECT id, title, created_at FROM documents WHERE shop_id=? ORDER BY id DESC",
            arrayOf(shopId.toString())
        ).use { c ->
            while (c.moveToNext()) out.add(Triple(c.getLong(0), c.getString(1) ?: "", c.getString(2) ?: ""))
        }
        return out
    }

    /* ---------------- Rates ---------------- */

    fun saveRate(rate: Rate) {
        val cv = ContentValues().apply {
            put("currency", rate.currency)
            put("buy", rate.buy)
            put("sell", rate.sell)
            put("updated_at", rate.updatedAt)
            put("note", rate.note)
        }
        // Replace keyed by the currency primary key, so saving an existing currency overwrites all
        // five columns.
        writableDatabase.insertWithOnConflict(
            "rates", null, cv, SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    fun listRates(): List<Rate> {
        val out = mutableListOf<Rate>()
        // Ordered alphabetically by currency.
        readableDatabase.rawQuery("SELECT * FROM rates ORDER BY currency", null).use { c ->
            while (c.moveToNext()) {
                out.add(
                    Rate(
                        currency  = c.getString(0),
                        buy       = c.getDouble(1),
                        sell      = c.getDouble(2),
                        updatedAt = c.getString(3) ?: "",
                        note      = c.getString(4) ?: "",
                    )
                )
            }
        }
        return out
    }

    // Writes a shop snapshot into the local database section by section inside one transaction
    // and returns the number of rows handled per section.
    fun mergeShopData(localShopId: Long, serverShopId: Long, snapshot: JSONObject): Map<String, Int> {
        val counts = mutableMapOf<String, Int>()
        // Sections are accepted either under a data object or at the top level of the snapshot.
        val root = snapshot.optJSONObject("data") ?: snapshot
        val database = getWritableDatabase()
        database.beginTransaction()
        // Tracks whether endTransaction is still owed, so the catch does not end the transaction a
        // second time after a successful end.
        var inTx = true
        try {
            var localCount = 0
            // Sections run in a fixed order. Shelves, customers and wholesalers must come before
            // sales, nasya entries and wholesale entries, because those later sections turn server
            // ids into local ids through shelfLocalIds, customerLocalIds and wholesalerLocalIds. The
            // maps start from rows already linked in the database and gain the rows written here.
            val shelfLocalIds: MutableMap<Long, Long> = serverToLocalMap(database, localShopId, "shelves").toMutableMap()
            // Each server id met in this section is kept by pruneAbsent; linked local rows with
            // other server ids are deleted when the section key is present.
            val seenServer: MutableSet<Long> = LinkedHashSet<Long>()
            val shelves: JSONArray = arr(root, "shelves")
            var shelfCount = 0
            while (shelfCount < shelves.length()) {
                val item: JSONObject? = shelves.optJSONObject(shelfCount)
                if (item != null) {
                    // A missing id reads as 0 with optLong.
                    val serverId = item.optLong("id")
                    seenServer.add(serverId)
                    val values = ContentValues()
                    values.put("shop_id", localShopId)
                    values.put("name", optString(item, "name"))
                    values.put("min_amount", item.optLong("min_amount"))
                    values.put("max_amount", item.optLong("max_amount"))
                    putDouble(values, "profit_pct", optDouble(item, "profit_pct"))
                    values.put("is_deleted", item.optInt("is_deleted", 0))
                    var resultId: Long? = null
                    // Adoption is tried only for server ids not yet linked to a shelf of this
                    // shop.
                    if (shelfLocalIds[serverId] == null) {
                        // An unsynced local shelf with the same amount range takes over the server row
                        resultId = database.rawQuery(
                            "SELECT id FROM shelves WHERE shop_id=? AND server_id IS NULL AND min_amount=? AND max_amount=?",
                            arrayOf(
                                localShopId.toString(),
                                item.optLong("min_amount").toString(),
                                item.optLong("max_amount").toString()
                            )
                        ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else null }
                    }
                    if (resultId != null) {
                        // The adopted row keeps its own client_ref; only server_id and the sent
                        // fields change.
                        values.put("server_id", serverId)
                        val updated =
                            database.update("shelves", values, "id=?", arrayOf(resultId.toString()))
                        if (updated > 0) {
                            shelfLocalIds.put(serverId, resultId)
                            localCount++
                        }
                    } else {
                        // The server's client_ref is used only if a new row is inserted; an empty
                        // one makes upsert create a fresh ref.
                        val ref = optString(item, "client_ref").takeIf { it.isNotEmpty() }
                        val ok = upsert(database, this, localShopId, "shelves", serverId, values, ref)
                        if (ok) {
                            // The local id is read back after the write so later sales can map
                            // shelf_id even for shelves inserted just now.
                            val localId = localIdByServerId(database, localShopId, "shelves", serverId)
                            if (localId != null) {
                                shelfLocalIds.put(serverId, localId)
                            }
                            localCount++
                        }
                    }
                }
                shelfCount++
            }
            // Counts rows written, not rows received.
            counts.put("shelves", localCount)
            // Runs after the loop so every shelf in the array has been recorded as seen.
            pruneAbsent(root, database, localShopId, "shelves", "shelves", seenServer)
            var localCount2 = 0
            val customerLocalIds: MutableMap<Long, Long> = serverToLocalMap(database, localShopId, "customers").toMutableMap()
            val seenServer2: MutableSet<Long> = LinkedHashSet<Long>()
            val customers: JSONArray = arr(root, "customers")
            var customerCount = 0
            while (customerCount < customers.length()) {
                val item: JSONObject? = customers.optJSONObject(customerCount)
                if (item != null) {
                    val serverId2 = item.optLong("id")
                    seenServer2.add(serverId2)
                    val values2 = ContentValues()
                    values2.put("shop_id", localShopId)
                    values2.put("number", item.optInt("number"))
                    values2.put("name", optString(item, "name"))
                    values2.put("phone", optString(item, "phone"))
                    // active defaults to 1 when the field is absent.
                    values2.put("active", item.optInt("active", 1))
                    val ref2 = optString(item, "client_ref").takeIf { it.isNotEmpty() }
                    val ok2 = upsert(database, this, localShopId, "customers", serverId2, values2, ref2)
                    if (ok2) {
                        val localId2 = localIdByServerId(database, localShopId, "customers", serverId2)
                        if (localId2 != null) {
                            customerLocalIds.put(serverId2, localId2)
                        }
                        localCount2++
                    }
                }
                customerCount++
            }
            counts.put("customers", localCount2)
            pruneAbsent(root, database, localShopId, "customers", "customers", seenServer2)
            var localCount3 = 0
            val wholesalerLocalIds: MutableMap<Long, Long> = serverToLocalMap(database, localShopId, "wholesalers").toMutableMap()
            val seenServer3: MutableSet<Long> = LinkedHashSet<Long>()
            val wholesalers: JSONArray = arr(root, "wholesalers")
            var wholesalerCount = 0
            while (wholesalerCount < wholesalers.length()) {
                val item: JSONObject? = wholesalers.optJSONObject(wholesalerCount)
                if (item != null) {
                    val serverId3 = item.optLong("id")
                    seenServer3.add(serverId3)
                    val values3 = ContentValues()
                    values3.put("shop_id", localShopId)
                    values3.put("name", optString(item, "name"))
                    values3.put("place", optString(item, "place"))
                    val ref3 = optString(item, "client_ref").takeIf { it.isNotEmpty() }
                    val ok3 = upsert(database, this, localShopId, "wholesalers", serverId3, values3, ref3)
                    if (ok3) {
                        val localId3 = localIdByServerId(database, localShopId, "wholesalers", serverId3)
                        if (localId3 != null) {
                            wholesalerLocalIds.put(serverId3, localId3)
                        }
                        localCount3++
                    }
                }
                wholesalerCount++
            }
            counts.put("wholesalers", localCount3)
            pruneAbsent(root, database, localShopId, "wholesalers", "wholesalers", seenServer3)
            var localCount4 = 0
            val seenServer4: MutableSet<Long> = LinkedHashSet<Long>()
            val sales: JSONArray = arr(root, "sales")
            var saleCount = 0
            while (saleCount < sales.length()) {
                val item: JSONObject? = sales.optJSONObject(saleCount)
                if (item != null) {
                    val serverId4 = item.optLong("id")
                    seenServer4.add(serverId4)
                    // Looking up the local row first lets an existing sale be updated without
                    // touching unit, item_name and client_ref, which the snapshot does not carry.
                    val localId4 = localIdByServerId(database, localShopId, "sales", serverId4)
                    val values4 = ContentValues()
                    values4.put("shop_id", localShopId)
                    values4.put("amount", item.optLong("amount"))
                    val shelfServerId = optLong(item, "shelf_id")
                    // When the sale has no shelf_id, or the shelf isn't in shelfLocalIds, a null local
                    // id goes to putLong.
                    val shelfLocalId = if (shelfServerId != null) shelfLocalIds[shelfServerId] else null
                    putLong(values4, "shelf_id", shelfLocalId)
                    putLong(values4, "profit", optLong(item, "profit"))
                    putDouble(values4, "profit_pct", optDouble(item, "profit_pct"))
                    values4.put("note", optString(item, "note"))
                    values4.put("created_at", optString(item, "created_at"))
                    // Rows written from the server count as already sent.
                    values4.put("synced", 1)
                    if (localId4 != null) {
                        val updated3 = database.update("sales", values4, "id=?", arrayOf(localId4.toString()))
                        if (updated3 > 0) {
                            localCount4++
                        }
                    } else {
                        // Only new rows get empty unit and item_name.
                        values4.put("unit", "")
                        values4.put("item_name", "")
                        val ref4 = optString(item, "client_ref").takeIf { it.isNotEmpty() }
                        val ok4 = upsert(database, this, localShopId, "sales", serverId4, values4, ref4)
                        if (ok4) {
                            localCount4++
                        }
                    }
                }
                saleCount++
            }
            counts.put("sales", localCount4)
            pruneAbsent(root, database, localShopId, "sales", "sales", seenServer4)
            var localCount5 = 0
            val seenServer5: MutableSet<Long> = LinkedHashSet<Long>()
            val nasyaEntries: JSONArray = arr(root, "nasya_entries")
            var nasyaCount = 0
            while (nasyaCount < nasyaEntries.length()) {
                val item: JSONObject? = nasyaEntries.optJSONObject(nasyaCount)
                if (item != null) {
                    val serverId5 = item.optLong("id")
                    seenServer5.add(serverId5)
                    // An entry whose customer_id maps to no local customer is skipped; its id is
                    // still in seenServer5, so an existing local row linked to it is not pruned.
                    val customerLocalId = customerLocalIds[item.optLong("customer_id")]
                    if (customerLocalId != null) {
                        val values5 = ContentValues()
                        values5.put("shop_id", localShopId)
                        values5.put("customer_id", customerLocalId)
                        // kind falls back to a literal default when missing, and lines_json to an
                        // empty array.
                        values5.put("kind", optString(item, "kind", "\u0628\u0631\u062f"))
                        values5.put("lines_json", optString(item, "lines_json", "[]"))
                        values5.put("total", item.optLong("total"))
                        values5.put("balance_after", item.optLong("balance_after"))
                        values5.put("due_text", optString(item, "due_text"))
                        values5.put("created_at", optString(item, "created_at"))
                        values5.put("synced", 1)
                        val ref5 = optString(item, "client_ref").takeIf { it.isNotEmpty() }
                        val ok5 = upsert(database, this, localShopId, "nasya", serverId5, values5, ref5)
                        if (ok5) {
                            localCount5++
                        }
                    }
                }
                nasyaCount++
            }
            counts.put("nasya", localCount5)
            pruneAbsent(root, database, localShopId, "nasya", "nasya_entries", seenServer5)
            var localCount6 = 0
            val seenServer6: MutableSet<Long> = LinkedHashSet<Long>()
            val wholesaleEntries: JSONArray = arr(root, "wholesale_entries")
            var wholesaleEntryCount = 0
            while (wholesaleEntryCount < wholesaleEntries.length()) {
                val item: JSONObject? = wholesaleEntries.optJSONObject(wholesaleEntryCount)
                if (item != null) {
                    val serverId6 = item.optLong("id")
                    seenServer6.add(serverId6)
                    // Same rule as nasya: an unmapped wholesaler skips the entry but keeps its id
                    // as seen.
                    val wholesalerLocalId = wholesalerLocalIds[item.optLong("wholesaler_id")]
                    if (wholesalerLocalId != null) {
                        val values6 = ContentValues()
                        values6.put("shop_id", localShopId)
                        values6.put("wholesaler_id", wholesalerLocalId)
                        values6.put("kind", optString(item, "kind", "\u06af\u0631\u0641\u062a\u0645"))
                        values6.put("lines_json", optString(item, "lines_json", "[]"))
                        values6.put("total", item.optLong("total"))
                        values6.put("balance_after", item.optLong("balance_after"))
                        values6.put("due_text", optString(item, "due_text"))
                        values6.put("created_at", optString(item, "created_at"))
                        values6.put("synced", 1)
                        val ref6 = optString(item, "client_ref").takeIf { it.isNotEmpty() }
                        val ok6 = upsert(database, this, localShopId, "wholesale_entries", serverId6, values6, ref6)
                        if (ok6) {
                            localCount6++
                        }
                    }
                }
                wholesaleEntryCount++
            }
            counts.put("wholesale_entries", localCount6)
            pruneAbsent(root, database, localShopId, "wholesale_entries", "wholesale_entries", seenServer6)
            var localCount7 = 0
            val seenServer7: MutableSet<Long> = LinkedHashSet<Long>()
            val inventoryItems: JSONArray = arr(root, "inventory_items")
            var inventoryCount = 0
            while (inventoryCount < inventoryItems.length()) {
                val item: JSONObject? = inventoryItems.optJSONObject(inventoryCount)
                // Untracked items are skipped and not counted as seen
                if (item != null && item.optInt("tracked", 1) != 0) {
                    // An untracked item's id is never recorded, so a local row linked to it is
                    // deleted by pruneAbsent when the section is present.
                    val serverId7 = item.optLong("id")
                    seenServer7.add(serverId7)
                    val values7 = ContentValues()
                    values7.put("shop_id", localShopId)
                    values7.put("name", optString(item, "name"))
                    values7.put("unit", optString(item, "unit", "\u062f\u0627\u0646\u0647"))
                    values7.put("qty", item.optDouble("qty"))
                    // The server's low_threshold field fills the local low_limit column.
                    putDouble(values7, "low_limit", optDouble(item, "low_threshold"))
                    // expiry is written only when the server sends a value, so on update an
                    // existing expiry stays when the field is null or missing.
                    if (!item.isNull("expiry_date")) {
                        values7.put("expiry", item.optString("expiry_date"))
                    }
                    putLong(values7, "buy_price", optLong(item, "buy_price"))
                    putLong(values7, "sell_price", optLong(item, "sell_price"))
                    val ref7 = optString(item, "client_ref").takeIf { it.isNotEmpty() }
                    val ok7 = upsert(database, this, localShopId, "inventory", serverId7, values7, ref7)
                    if (ok7) {
                        localCount7++
                    }
                }
                inventoryCount++
            }
            counts.put("inventory", localCount7)
            pruneAbsent(root, database, localShopId, "inventory", "inventory_items", seenServer7)
            var localCount8 = 0
            val seenServer8: MutableSet<Long> = LinkedHashSet<Long>()
            val expenses: JSONArray = arr(root, "expenses")
            var expenseCount = 0
            while (expenseCount < expenses.length()) {
                val item: JSONObject? = expenses.optJSONObject(expenseCount)
                if (item != null) {
                    val serverId8 = item.optLong("id")
                    seenServer8.add(serverId8)
                    val values8 = ContentValues()
                    values8.put("shop_id", localShopId)
                    values8.put("amount", item.optLong("amount"))
                    values8.put("category", optString(item, "category", "\u0645\u062a\u0641\u0631\u0642\u0647"))
                    // method defaults to cash, which makes such expenses count against
                    // expectedCashbox.
                    values8.put("method", optString(item, "method", "cash"))
                    values8.put("created_at", optString(item, "created_at"))
                    values8.put("synced", 1)
                    val ref8 = optString(item, "client_ref").takeIf { it.isNotEmpty() }
                    val ok8 = upsert(database, this, localShopId, "expenses", serverId8, values8, ref8)
                    if (ok8) {
                        localCount8++
                    }
                }
                expenseCount++
            }
            counts.put("expenses", localCount8)
            pruneAbsent(root, database, localShopId, "expenses", "expenses", seenServer8)
            // Envelopes carry no server id, so this section is never pruned; an envelope absent
            // from the snapshot keeps its local balance.
            val envelopes: JSONArray = arr(root, "envelopes")
            var localCount9 = 0
            var envelopeCount = 0
            while (envelopeCount < envelopes.length()) {
                val item: JSONObject? = envelopes.optJSONObject(envelopeCount)
                if (item != null) {
                    // Envelopes are matched by name within the shop
                    val name2 = optString(item, "name")
                    val balance = item.optLong("balance")
                    val existingId = database.rawQuery(
                        "SELECT id FROM envelopes WHERE shop_id=? AND name=?",
                        arrayOf(localShopId.toString(), name2)
                    ).use { cursor2 -> if (cursor2.moveToFirst()) cursor2.getLong(0) else null }
                    if (existingId != null) {
                        val values9 = ContentValues()
                        // The server balance replaces the local one outright.
                        values9.put("balance", balance)
                        val updated4 =
                            database.update("envelopes", values9, "id=?", arrayOf(existingId.toString()))
                        if (updated4 > 0) {
                            localCount9++
                        }
                    } else {
                        val values10 = ContentValues()
                        values10.put("shop_id", localShopId)
                        values10.put("name", name2)
                        values10.put("balance", balance)
                        val inserted = database.insert("envelopes", null, values10)
                        if (inserted > 0) {
                            localCount9++
                        }
                    }
                }
                envelopeCount++
            }
            counts.put("envelopes", localCount9)
            var localCount10 = 0
            val seenServer9: MutableSet<Long> = LinkedHashSet<Long>()
            val cashboxCloses: JSONArray = arr(root, "cashbox_closes")
            var cashboxCount = 0
            while (cashboxCount < cashboxCloses.length()) {
                val item: JSONObject? = cashboxCloses.optJSONObject(cashboxCount)
                if (item != null) {
                    val serverId9 = item.optLong("id")
                    seenServer9.add(serverId9)
                    val values11 = ContentValues()
                    values11.put("shop_id", localShopId)
                    values11.put("expected", item.optLong("expected"))
                    values11.put("counted", item.optLong("counted"))
                    values11.put("diff", item.optLong("diff"))
                    values11.put("created_at", optString(item, "created_at"))
                    val ref9 = optString(item, "client_ref").takeIf { it.isNotEmpty() }
                    val ok9 = upsert(database, this, localShopId, "cashbox_closes", serverId9, values11, ref9)
                    if (ok9) {
                        localCount10++
                    }
                }
                cashboxCount++
            }
            counts.put("cashbox_closes", localCount10)
            pruneAbsent(root, database, localShopId, "cashbox_closes", "cashbox_closes", seenServer9)
            var localCount11 = 0
            val seenServer10: MutableSet<Long> = LinkedHashSet<Long>()
            val reminders: JSONArray = arr(root, "reminders")
            var reminderCount = 0
            while (reminderCount < reminders.length()) {
                val item: JSONObject? = reminders.optJSONObject(reminderCount)
                if (item != null) {
                    val serverId10 = item.optLong("id")
                    seenServer10.add(serverId10)
                    val values12 = ContentValues()
                    values12.put("shop_id", localShopId)
                    values12.put("text", optString(item, "text"))
                    values12.put("due_date", optString(item, "due_date"))
                    val statusVal = optString(item, "status", "open")
                    // Any status other than open marks the reminder done; a missing status counts
                    // as open.
                    values12.put("done", if (statusVal != "open") 1 else 0)
                    val ref10 = optString(item, "client_ref").takeIf { it.isNotEmpty() }
                    val ok10 = upsert(database, this, localShopId, "reminders", serverId10, values12, ref10)
                    if (ok10) {
                        localCount11++
                    }
                }
                reminderCount++
            }
            counts.put("reminders", localCount11)
            pruneAbsent(root, database, localShopId, "reminders", "reminders", seenServer10)
            var localCount12 = 0
            val seenServer11: MutableSet<Long> = LinkedHashSet<Long>()
            val documents: JSONArray = arr(root, "documents")
            var documentCount = 0
            while (documentCount < documents.length()) {
                val item: JSONObject? = documents.optJSONObject(documentCount)
                if (item != null) {
                    val serverId11 = item.optLong("id")
                    seenServer11.add(serverId11)
                    // Existing documents are updated without path, keeping the local file path;
                    // new ones get an empty path.
                    val localId5 = localIdByServerId(database, localShopId, "documents", serverId11)
                    val values13 = ContentValues()
                    values13.put("shop_id", localShopId)
                    values13.put("title", optString(item, "title"))
                    values13.put("linked_type", optString(item, "linked_type"))
                    putLong(values13, "linked_id", optLong(item, "linked_id"))
                    values13.put("created_at", optString(item, "created_at"))
                    if (localId5 != null) {
                        val updated5 =
                            database.update("documents", values13, "id=?", arrayOf(localId5.toString()))
                        if (updated5 > 0) {
                            localCount12++
                        }
                    } else {
                        values13.put("path", "")
                        val ref11 = optString(item, "client_ref").takeIf { it.isNotEmpty() }
                        val ok11 = upsert(database, this, localShopId, "documents", serverId11, values13, ref11)
                        if (ok11) {
                            localCount12++
                        }
                    }
                }
                documentCount++
            }
            counts.put("documents", localCount12)
            pruneAbsent(root, database, localShopId, "documents", "documents", seenServer11)
            // Shop details may sit at the top level or inside data.
            val shop = snapshot.optJSONObject("shop") ?: root.optJSONObject("shop")
            if (shop != null) {
                val values14 = ContentValues()
                values14.put("name", optString(shop, "name"))
                values14.put("kind", optString(shop, "kind", "\u062f\u06a9\u0627\u0646"))
                values14.put("agent_name", optString(shop, "agent_name", "\u062d\u0633\u0627\u0628\u200c\u062f\u0627\u0631"))
                values14.put("owner_name", optString(shop, "owner_name"))
                // A missing cashbox_opening reads as 0.
                values14.put("cashbox_opening", shop.optLong("cashbox_opening"))
                // last_close_at is replaced only when sent, so a null leaves the local close time,
                // and with it the expectedCashbox window, unchanged.
                if (!shop.isNull("last_close_at")) {
                    values14.put("last_close_at", shop.optString("last_close_at"))
                }
                // Updates the local shop row only; no server id is written here.
                database.update("shops", values14, "id=?", arrayOf(localShopId.toString()))
            }
            database.setTransactionSuccessful()
            // Cleared before the end call so a failure inside endTransaction is not followed by a
            // second end in the catch.
            inTx = false
            database.endTransaction()
            return counts
        } catch (thrown: Throwable) {
            // Without setTransactionSuccessful, this end rolls back every section written so far.
            if (inTx) {
                database.endTransaction()
            }
            // Rethrown unchanged, so the caller sees the original error.
            throw thrown
        }
    }

    companion object {
        /**
         * A missing or non-array section gives an empty array, so that section's loop does
         * nothing.
         */
        private fun arr(obj: JSONObject, key: String): JSONArray = obj.optJSONArray(key) ?: JSONArray()

        /**
         * isNull is true for both a missing key and JSON null, so both give null here.
         */
        private fun optLong(obj: JSONObject, key: String): Long? =
            if (obj.isNull(key)) null else obj.optLong(key)

        private fun optDouble(obj: JSONObject, key: String): Double? =
            if (obj.isNull(key)) null else obj.optDouble(key)

        /**
         * Missing or JSON-null keys give default; otherwise optString of the value.
         */
        private fun optString(obj: JSONObject, key: String, default: String = ""): String =
            if (obj.isNull(key)) default else obj.optString(key, default)

        /**
         * putNull makes an update clear the column rather than leave it as it was.
         */
        private fun putLong(values: ContentValues, key: String, v: Long?) {
            if (v == null) values.putNull(key) else values.put(key, v)
        }

        private fun putDouble(values: ContentValues, key: String, v: Double?) {
            if (v == null) values.putNull(key) else values.put(key, v)
        }

        /**
         * Returns the first matching row only.
         */
        private fun localIdByServerId(db: SQLiteDatabase, shopId: Long, table: String, serverId: Long): Long? =
            db.rawQuery(
                "SELECT id FROM $table WHERE shop_id=? AND server_id=?",
                arrayOf(shopId.toString(), serverId.toString()),
            ).use { c -> if (c.moveToFirst()) c.getLong(0) else null }

        /**
         * Maps server_id to local id for rows already linked in this shop; if two rows share a
         * server_id, the later one read wins.
         */
        private fun serverToLocalMap(db: SQLiteDatabase, shopId: Long, table: String): Map<Long, Long> =
            buildMap {
                db.rawQuery(
                    "SELECT id, server_id FROM $table WHERE shop_id=? AND server_id IS NOT NULL",
                    arrayOf(shopId.toString()),
                ).use { c ->
                    while (c.moveToNext()) put(c.getLong(1), c.getLong(0))
                }
            }

        /**
         * Updates the shop's row linked to serverId, or inserts a new one carrying serverId and a
         * client_ref, and returns whether a row was written. The update path leaves client_ref and
         * synced as they are.
         */
        private fun upsert(
            db: SQLiteDatabase,
            helper: LocalDb,
            shopId: Long,
            table: String,
            serverId: Long,
            values: ContentValues,
            clientRef: String? = null,
        ): Boolean {
            val existing = localIdByServerId(db, shopId, table, serverId)
            if (existing != null) {
                return db.update(table, values, "id=?", arrayOf(existing.toString())) > 0
            }
            // server_id and client_ref are added only on insert, so a linked row's ref never
            // changes here.
            values.put("server_id", serverId)
            values.put("client_ref", clientRef ?: helper.newRef())
            // New rows of these tables are stored as already synced.
            if (table in setOf("sales", "nasya", "expenses", "wholesale_entries")) {
                values.put("synced", 1)
            }
            return db.insert(table, null, values) > 0
        }

        /**
         * When [key] is present in [obj], deletes this shop's rows in [table] whose server_id is not in
         * [keepServerIds]. A no-op when [key] is absent from [obj].
         * Rows with a NULL server_id are never touched.
         */
        private fun pruneAbsent(
            obj: JSONObject,
            dbh: SQLiteDatabase,
            shopId: Long,
            table: String,
            key: String,
            keepServerIds: Set<Long>,
        ) {
            if (!obj.has(key)) return
            val localIdsToDelete = dbh.rawQuery(
                "SELECT id, server_id FROM $table WHERE shop_id=? AND server_id IS NOT NULL",
                arrayOf(shopId.toString()),
            ).use { c ->
                buildList {
                    while (c.moveToNext()) {
                        // Example: keep set {4, 7} with local rows linked to 4, 7 and 9 deletes
                        // only the row linked to 9.
                        if (c.getLong(1) !in keepServerIds) add(c.getLong(0))
                    }
                }
            }
            // Deletes row by row inside the caller's transaction, so a rollback restores them.
            for (id in localIdsToDelete) dbh.delete(table, "id=?", arrayOf(id.toString()))
        }
    }

    /**
     * Null-aware reads the list methods use for nullable columns.
     */
    private fun android.database.Cursor.getLongOrNull(index: Int): Long? =
        if (isNull(index)) null else getLong(index)

    private fun android.database.Cursor.getDoubleOrNull(index: Int): Double? =
        if (isNull(index)) null else getDouble(index)

    private fun android.database.Cursor.getStringOrNull(index: Int): String? =
        if (isNull(index)) null else getString(index)

    data class EnvelopeRow(val id: Long, val name: String, val balance: Long)

    /**
     * Result of transferEnvelope: Ok carries the stored move id and ref plus the balances after
     * the move, and Error carries the message text for the caller.
     */
    sealed class EnvelopeTransferResult {
        // cashboxBalance is computed in transferEnvelope and not stored; envelopeBalance is the
        // value written to the envelope row.
        data class Ok(
            val moveId: Long,
            val clientRef: String,
            val fromName: String,
            val toName: String,
            val cashboxBalance: Long,
            val envelopeBalance: Long,
        ) : EnvelopeTransferResult()

        data class Error(val messageFa: String) : EnvelopeTransferResult()
    }

}
