package com.raldavia.malyaar.data

import android.content.ContentValues
import android.content.Context
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteOpenHelper

// Encrypted local store for shop data.
class LocalDb private constructor(context: Context) : SQLiteOpenHelper(
    context, DB_NAME, null, DB_VERSION,
) {

    private val SYNC_TABLES: Set<String>

    /**
     * Only tables in SYNC_TABLES are touched; any other name returns without writing. The row is
     * found by its local id, so if that id is gone the update changes nothing.
     */
    fun stampServerId(table: String, localId: Long, serverId: Long, number: Int?, balanceAfter: Long?, profit: Long?, profitPct: Double?) {
        if (table !in SYNC_TABLES) return
        val cv = ContentValues()
        cv.put("server_id", serverId)
        // Each extra field is written only for the table that has that column, so one call can
        // serve every synced table without naming a column a table lacks. A null value leaves the
        // stored value as it is.
        if (number != null && table == "customers") cv.put("number", number)
        if (balanceAfter != null && table in setOf("nasya", "wholesale_entries")) cv.put("balance_after", balanceAfter)
        if (profit != null && table == "sales") cv.put("profit", profit)
        if (profitPct != null && table == "sales") cv.put("profit_pct", profitPct)
        // The synced flag is set only for these four tables. Other synced tables are marked
        // through server_id alone.
        if (table in setOf("sales", "nasya", "expenses", "wholesale_entries")) cv.put("synced", 1)
        writableDatabase.update(table, cv, "id=?", arrayOf(localId.toString()))
    }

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
        readableDatabase.rawQuery("SELECT * FROM customers WHERE shop_id=? ORDER BY number", arrayOf(shopId.toString())).use { c ->
            while (c.moveToNext()) out.add(
                Customer(c.getLong(0), c.getLongOrNull(1), c.getLong(2), c.getInt(3), c.getString(4) ?: "", c.getString(5) ?: "", c.getInt(6) == 1, c.getStringOrNull(7))
            )
        }
        return out
    }

    fun listNasyaAll(shopId: Long): List<NasyaEntry> {
        val out = mutableListOf<NasyaEntry>()
        readableDatabase.rawQuery("SELECT * FROM nasya WHERE shop_id=? ORDER BY id", arrayOf(shopId.toString())).use { c ->
            while (c.moveToNext()) out.add(
                NasyaEntry(c.getLong(0), c.getLongOrNull(1), c.getLong(2), c.getLong(3), c.getString(4) ?: "برد", linesFromJson(c.getString(5) ?: "[]"), c.getLong(6), c.getLong(7), c.getString(8) ?: "", c.getString(9) ?: "", c.getInt(10) == 1, c.getStringOrNull(11))
            )
        }
        return out
    }

    fun listWholesaleEntriesAll(shopId: Long): List<WholesaleEntry> {
        val out = mutableListOf<WholesaleEntry>()
        readableDatabase.rawQuery("SELECT * FROM wholesale_entries WHERE shop_id=? ORDER BY id", arrayOf(shopId.toString())).use { c ->
            while (c.moveToNext()) out.add(
                WholesaleEntry(c.getLong(0), c.getLongOrNull(10), c.getLong(1), c.getLong(2), c.getString(3) ?: "گرفتم", linesFromJson(c.getString(4) ?: "[]"), c.getLong(5), c.getLong(6), c.getString(7) ?: "", c.getString(8) ?: "", c.getInt(9) == 1, c.getStringOrNull(11))
            )
        }
        return out
    }

    fun listCashboxClosesAll(shopId: Long): List<CashboxClose> {
        val out = mutableListOf<CashboxClose>()
        readableDatabase.rawQuery("SELECT * FROM cashbox_closes WHERE shop_id=? ORDER BY id", arrayOf(shopId.toString())).use { c ->
            while (c.moveToNext()) out.add(
                CashboxClose(c.getLong(0), c.getLongOrNull(6), c.getLong(1), c.getLong(2), c.getLong(3), c.getLong(4), c.getString(5) ?: "", c.getStringOrNull(7))
            )
        }
        return out
    }

    fun listRemindersIncludingDone(shopId: Long): List<Reminder> {
        val out = mutableListOf<Reminder>()
        readableDatabase.rawQuery("SELECT * FROM reminders WHERE shop_id=? ORDER BY id", arrayOf(shopId.toString())).use { c ->
            while (c.moveToNext()) out.add(
                Reminder(c.getLong(0), c.getLongOrNull(5), c.getLong(1), c.getString(2) ?: "", c.getString(3) ?: "", c.getInt(4) == 1, c.getStringOrNull(6))
            )
        }
        return out
    }

    fun insertSpecialBook(e: SpecialBookEntry): Long {
        val cv = ContentValues()
        cv.put("shop_id", e.shopId)
        cv.put("kind", e.kind)
        cv.put("title", e.title)
        cv.put("f1", e.f1)
        cv.put("f2", e.f2)
        cv.put("f3", e.f3)
        // A null amount is left out, so the column's default applies instead of binding an
        // explicit null.
        if (e.amount != null) cv.put("amount", e.amount)
        cv.put("status", e.status)
        cv.put("note", e.note)
        cv.put("created_at", nowIso())
        cv.put("client_ref", newRef())
        // Returns the new row id, or -1 if the insert fails.
        return writableDatabase.insert("special_books", null, cv)
    }

    fun listSpecialBooks(shopId: Long, kind: String): List<SpecialBookEntry> {
        val out = mutableListOf<SpecialBookEntry>()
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
        // This is a hard delete, so the row will not appear in any later list.
        writableDatabase.delete("special_books", "id=?", arrayOf(id.toString()))
    }

    fun listDocumentsFull(shopId: Long): List<Document> {
        val out = mutableListOf<Document>()
        readableDatabase.rawQuery("SELECT * FROM documents WHERE shop_id=? ORDER BY id DESC", arrayOf(shopId.toString())).use { c ->
            while (c.moveToNext()) out.add(
                Document(c.getLong(0), c.getLongOrNull(7), c.getLong(1), c.getString(2) ?: "", c.getString(3) ?: "",
                    c.getString(4) ?: "", c.getLong(5), c.getString(6) ?: "", c.getStringOrNull(8))
            )
        }
        return out
    }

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
     * A lighter query than listDocumentsFull. It reads only id, title and created_at.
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
        // With CONFLICT_REPLACE, a row that clashes on a unique constraint is deleted and this one
        // is inserted, so saving a rate again overwrites it rather than failing.
        writableDatabase.insertWithOnConflict(
            "rates", null, cv, SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    fun listRates(): List<Rate> {
        val out = mutableListOf<Rate>()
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

    companion object

}
