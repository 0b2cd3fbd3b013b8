package com.raldavia.malyaar.data

import android.content.ContentValues
import android.content.Context
import net.sqlcipher.database.SQLiteOpenHelper
import java.util.Calendar
import java.util.TimeZone

class LocalDb(ctx: Context) : SQLiteOpenHelper(ctx, DB_NAME, null, DB_VERSION) {

    private val kabul = TimeZone.getTimeZone(Config.APP_TIMEZONE)

    fun insertShop(shop: Shop): Long {
        val cv = ContentValues().apply {
            put("server_id", shop.serverId); put("name", shop.name); put("kind", shop.kind)
            put("kind_custom", shop.kindCustom); put("province", shop.province); put("area", shop.area)
            put("business_mode", shop.businessMode); put("agent_name", shop.agentName)
            put("owner_name", shop.ownerName); put("created_at", nowIso()) }
        return getWritableDatabase().insert("shops", null, cv)
    }
    fun updateShopServerId(localId: Long, serverId: Long) {
        val cv = ContentValues().apply { put("server_id", serverId) }
        getWritableDatabase().update("shops", cv, "id=?", arrayOf(localId.toString()))
    }
    fun updateShopCashbox(shopId: Long, opening: Long, lastCloseAt: String) {
        val cv = ContentValues().apply {
            put("cashbox_opening", opening); put("last_close_at", lastCloseAt) }
        getWritableDatabase().update("shops", cv, "id=?", arrayOf(shopId.toString()))
    }
    fun listShops(): List<Shop> {
        val out = mutableListOf<Shop>()
        // Columns are read by position, so this depends on the column order of the shops table.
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
        getReadableDatabase().rawQuery(
            "SELECT * FROM shelves WHERE shop_id=? AND is_deleted=0 ORDER BY min_amount",
            arrayOf(shopId.toString())).use { c ->
            while (c.moveToNext()) out.add(Shelf(
                c.getLong(0), c.getLongOrNull(1), c.getLong(2), c.getString(3),
                c.getLong(4), c.getLong(5), c.getDoubleOrNull(6), c.getInt(7) == 1,
                c.getStringOrNull(8))) }
        return out
    }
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
            // Writes NULL explicitly so that clearing the percentage takes effect. Simply omitting
            // the column would keep the old value.
            if (shelf.profitPct != null) put("profit_pct", shelf.profitPct)
            else putNull("profit_pct") }
        getWritableDatabase().update("shelves", cv, "id=?", arrayOf(shelf.id.toString()))
    }
    fun deleteShelf(id: Long) {
        // This is a soft delete: the row stays for sales that still reference its id, and only
        // listShelves hides it.
        val cv = ContentValues().apply { put("is_deleted", 1) }
        getWritableDatabase().update("shelves", cv, "id=?", arrayOf(id.toString()))
    }

    fun insertSale(sale: Sale): Long {
        val cv = ContentValues().apply {
            put("shop_id", sale.shopId); put("amount", sale.amount)
            put("shelf_id", sale.shelfId); put("profit", sale.profit)
            if (sale.profitPct != null) put("profit_pct", sale.profitPct)
            put("note", sale.note); put("unit", sale.unit); put("item_name", sale.itemName)
            // An empty createdAt is stamped with the current time at insert.
            put("created_at", sale.createdAt.ifEmpty { nowIso() })
            put("client_ref", sale.clientRef ?: newRef()) }
        return getWritableDatabase().insert("sales", null, cv)
    }
    fun listSales(shopId: Long, limit: Int = 200): List<Sale> {
        val out = mutableListOf<Sale>()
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
     * Midnight is taken in Config.APP_TIMEZONE, not the device zone, and then written as a UTC
     * instant, so "today" follows that zone's calendar day.
     */
    private fun startOfTodayKabul(): String {
        val cal = Calendar.getInstance(kabul)
        cal.set(Calendar.HOUR_OF_DAY, 0); cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0)
        return isoUtc(cal.timeInMillis)
    }
    fun todayTotals(shopId: Long): Triple<Long, Long, Int> {
        val since = startOfTodayKabul()
        // Compares created_at as text, so stored timestamps must use the same ISO UTC format as
        // isoUtc for this cutoff to sort correctly. COUNT always yields one row, and COALESCE
        // turns a day with no sales into zeros.
        getReadableDatabase().rawQuery(
            "SELECT COALESCE(SUM(amount),0), COALESCE(SUM(profit),0), COUNT(*) " +
            "FROM sales WHERE shop_id=? AND created_at>=?",
            arrayOf(shopId.toString(), since)).use { c ->
            c.moveToFirst()
            return Triple(c.getLong(0), c.getLong(1), c.getInt(2)) }
    }
    fun todayNasyaTaken(shopId: Long): Long {
        val since = startOfTodayKabul()
        getReadableDatabase().rawQuery(
            "SELECT COALESCE(SUM(total),0) FROM nasya WHERE shop_id=? " +
            "AND kind IN ('برد','اصلاح-برد') AND created_at>=?",
            arrayOf(shopId.toString(), since)).use { c ->
            c.moveToFirst(); return c.getLong(0) }
    }
    fun rangeTotals(shopId: Long, days: Int): Triple<Long, Long, Long> {
        // The L literal keeps the product in Long. This is a rolling window back from now, not
        // aligned to midnight: days=7 subtracts 604,800,000 ms.
        val since = isoUtc(System.currentTimeMillis() - days * 86_400_000L)
        var sales = 0L; var profit = 0L; var expenses = 0L
        getReadableDatabase().rawQuery(
            "SELECT COALESCE(SUM(amount),0), COALESCE(SUM(profit),0) FROM sales " +
            "WHERE shop_id=? AND created_at>=?",
            arrayOf(shopId.toString(), since)).use { c ->
            if (c.moveToFirst()) { sales = c.getLong(0); profit = c.getLong(1) } }
        getReadableDatabase().rawQuery(
            "SELECT COALESCE(SUM(amount),0) FROM expenses WHERE shop_id=? AND created_at>=?",
            arrayOf(shopId.toString(), since)).use { c ->
            if (c.moveToFirst()) expenses = c.getLong(0) }
        return Triple(sales, profit, expenses)
    }
    fun rangeSalesCountAndByShelf(shopId: Long, days: Int): Pair<Int, Map<Long?, Long>> {
        val since = isoUtc(System.currentTimeMillis() - days * 86_400_000L)
        val map = LinkedHashMap<Long?, Long>(); var count = 0
        getReadableDatabase().rawQuery(
            "SELECT shelf_id, COALESCE(SUM(amount),0), COUNT(*) FROM sales " +
            "WHERE shop_id=? AND created_at>=? GROUP BY shelf_id",
            arrayOf(shopId.toString(), since)).use { c ->
            while (c.moveToNext()) {
                // Sales without a shelf are grouped under the null key. count sums every group, so
                // it equals all sales in the window.
                map[c.getLongOrNull(0)] = c.getLong(1); count += c.getInt(2) } }
        return Pair(count, map)
    }
    // روزانه فروش (بر حسب روز کابل)
    fun dailySales(shopId: Long, days: Int): List<Pair<String, Long>> {
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).apply { timeZone = kabul }
        val cal = Calendar.getInstance(kabul).apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        // The window includes today, so days=7 starts at midnight six days ago.
        val start = (cal.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -(days - 1)) }
        val since = isoUtc(start.timeInMillis)
        val map = mutableMapOf<String, Long>()
        getReadableDatabase().rawQuery(
            "SELECT created_at, amount FROM sales WHERE shop_id=? AND created_at>=?",
            arrayOf(shopId.toString(), since)).use { c ->
            while (c.moveToNext()) { val ms = parseIsoMillis(c.getString(0)) ?: continue
                val key = fmt.format(java.util.Date(ms)); map[key] = (map[key] ?: 0L) + c.getLong(1) } }
        // Emits one entry per day, oldest first, with zero for days without sales, so the list
        // always has exactly `days` entries.
        return (0 until days).map { i ->
            val d = (cal.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -(days - 1 - i)) }
            val key = fmt.format(d.time); key to (map[key] ?: 0L)
        }
    }

    /**
     * Numbering continues from the shop's highest number. The first customer gets 1.
     */
    fun nextCustomerNumber(shopId: Long): Int {
        getReadableDatabase().rawQuery(
            "SELECT COALESCE(MAX(number),0) FROM customers WHERE shop_id=?",
            arrayOf(shopId.toString())).use { c -> c.moveToFirst(); return c.getInt(0) + 1 }
    }
}
