package com.raldavia.malyaar.data

import android.content.ContentValues
import net.sqlcipher.database.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject

class LocalDb : SQLiteOpenHelper {

    // ---- customers ----
    fun updateCustomerServerId(localId: Long, serverId: Long, serverNumber: Int?) {
        ContentValues().apply {
            put("server_id", serverId)
            // A null server number leaves the local number unchanged, while server_id is always
            // overwritten.
            if (serverNumber != null) put("number", serverNumber)
        }.let { writableDatabase.update("customers", it, "id=?", arrayOf(localId.toString())) }
    }

    fun insertCustomer(customer: Customer): Long {
        val cv = ContentValues()
        cv.put("shop_id", customer.shopId); cv.put("number", customer.number); cv.put("name", customer.name); cv.put("phone", customer.phone)
        // A reference is generated when none is given, so each inserted row has one.
        cv.put("client_ref", customer.clientRef ?: newRef())
        // insert returns -1 when the row could not be written.
        return writableDatabase.insert("customers", null, cv)
    }
    fun listCustomers(shopId: Long): List<Customer> {
        val out = mutableListOf<Customer>()
        readableDatabase.rawQuery("SELECT * FROM customers WHERE shop_id=? AND active=1 ORDER BY number", arrayOf(shopId.toString())).use { c ->
            while (c.moveToNext()) out.add(
                Customer(c.getLong(0), c.getLongOrNull(1), c.getLong(2), c.getInt(3), c.getString(4) ?: "", c.getString(5) ?: "", c.getInt(6) == 1, c.getStringOrNull(7))
            )
        }
        return out
    }
    fun findCustomerByName(shopId: Long, name: String): Customer? =
        listCustomers(shopId).firstOrNull { it.name.trim() == name.trim() }
    fun deactivateCustomer(id: Long) {
        // This hides the customer from listings but keeps the row, so its nasya entries still
        // resolve.
        val cv = ContentValues(); cv.put("active", 0)
        writableDatabase.update("customers", cv, "id=?", arrayOf(id.toString()))
    }

    // ---- nasya ----
    fun linesToJson(lines: List<NasyaLine>): String {
        val arr = JSONArray()
        lines.forEach { arr.put(JSONObject().apply { put("item", it.item); put("qty", it.qty); put("line_total", it.lineTotal) }) }
        return arr.toString()
    }
    fun linesFromJson(json: String): List<NasyaLine> {
        val out = mutableListOf<NasyaLine>()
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
        readableDatabase.rawQuery("SELECT kind, total FROM nasya WHERE shop_id=? AND customer_id=?", arrayOf(shopId.toString(), customerId.toString())).use { c ->
            while (c.moveToNext()) {
                val kind = c.getString(0); val t = c.getLong(1)
                // Only the two kinds listed here add to the balance and every other kind
                // subtracts, so a new kind counts as a payment unless it is added. Example: 500
                // and 200 of a listed kind plus 300 of another kind gives 400.
                total += if (kind == "\u0628\u0631\u062f" || kind == "\u0627\u0635\u0644\u0627\u062d-\u0628\u0631\u062f") t else -t
            }
        }
        return total
    }
    fun insertNasya(entry: NasyaEntry): Long {
        val cv = ContentValues()
        cv.put("shop_id", entry.shopId); cv.put("customer_id", entry.customerId); cv.put("kind", entry.kind)
        cv.put("lines_json", linesToJson(entry.lines)); cv.put("total", entry.total); cv.put("balance_after", entry.balanceAfter)
        // An empty timestamp is replaced with the current time at insert.
        cv.put("due_text", entry.dueText); cv.put("created_at", entry.createdAt.ifEmpty { nowIso() })
        cv.put("client_ref", entry.clientRef ?: newRef())
        return writableDatabase.insert("nasya", null, cv)
    }
    fun listNasya(shopId: Long, customerId: Long): List<NasyaEntry> {
        val out = mutableListOf<NasyaEntry>()
        // Newest first, capped at 200 rows. The balance is computed separately over all rows.
        readableDatabase.rawQuery("SELECT * FROM nasya WHERE shop_id=? AND customer_id=? ORDER BY id DESC LIMIT 200", arrayOf(shopId.toString(), customerId.toString())).use { c ->
            while (c.moveToNext()) out.add(
                NasyaEntry(c.getLong(0), c.getLongOrNull(1), c.getLong(2), c.getLong(3), c.getString(4) ?: "\u0628\u0631\u062f",
                    linesFromJson(c.getString(5) ?: "[]"), c.getLong(6), c.getLong(7),
                    c.getString(8) ?: "", c.getString(9) ?: "", c.getInt(10) == 1, c.getStringOrNull(11))
            )
        }
        return out
    }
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
        readableDatabase.rawQuery("SELECT kind, total FROM wholesale_entries WHERE shop_id=? AND wholesaler_id=?", arrayOf(shopId.toString(), wholesalerId.toString())).use { c ->
            while (c.moveToNext()) {
                val kind = c.getString(0); val t = c.getLong(1)
                // Same rule as the customer balance: the two listed kinds add and every other kind
                // subtracts.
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
        // Null optional fields are left out, so those columns keep their table defaults.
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
        writableDatabase.delete("inventory", "id=?", arrayOf(id.toString()))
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
        // The limit is bound as a text parameter, like the shop id.
        readableDatabase.rawQuery("SELECT * FROM expenses WHERE shop_id=? ORDER BY id DESC LIMIT ?", arrayOf(shopId.toString(), limit.toString())).use { c ->
            while (c.moveToNext()) out.add(
                Expense(c.getLong(0), c.getLongOrNull(7), c.getLong(1), c.getLong(2), c.getString(3) ?: "\u0645\u062a\u0641\u0631\u0642\u0647", c.getString(4) ?: "cash", c.getString(5) ?: "", c.getInt(6) == 1, c.getStringOrNull(8))
            )
        }
        return out
    }

}

data class Expense(
    val id: Long = 0, val serverId: Long? = null, val shopId: Long, val amount: Long,
    val category: String = "\u0645\u062a\u0641\u0631\u0642\u0647", val method: String = "cash",
    val createdAt: String = "", val done: Boolean = false, val clientRef: String? = null
)
