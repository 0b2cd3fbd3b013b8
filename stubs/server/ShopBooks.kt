// Stand-in for the MalYaar backend's shop store, because the real backend cannot be had: one
// shop's records held in memory, applied from the app's sync records and given back as the
// snapshot LocalDb.mergeShopData reads. Part of the local server in MalyaarServer.kt.
package com.raldavia.malyaar.server

import com.raldavia.malyaar.data.DEFAULT_SHELVES
import com.raldavia.malyaar.util.DariNumbers
import com.raldavia.malyaar.util.MoneyMath
import org.json.JSONArray
import org.json.JSONObject

class ShopBooks(val id: Long, val accountId: Long, var info: JSONObject) {
    var cashboxOpening = 0L
    var lastCloseAt: String? = null

    /** Rows in the snapshot's own shape, one list per section; "id" is the server id. */
    val tables = linkedMapOf<String, MutableList<JSONObject>>().apply {
        for (t in listOf("shelves", "customers", "wholesalers", "sales", "nasya_entries", "wholesale_entries",
            "inventory_items", "expenses", "cashbox_closes", "reminders", "documents", "envelope_moves")) put(t, mutableListOf())
    }

    /** A new shop starts with the app's default shelves, not yet claimed by a client row. */
    fun seedShelves(ids: () -> Long) {
        for ((name, range, pct) in DEFAULT_SHELVES) tables.getValue("shelves").add(JSONObject().put("id", ids())
            .put("name", name).put("min_amount", range.first).put("max_amount", range.second)
            .put("profit_pct", pct ?: JSONObject.NULL).put("is_deleted", 0).put("client_ref", ""))
    }

    fun shopJson(): JSONObject = JSONObject(info.toString()).put("id", id).put("cashbox_opening", cashboxOpening)
        .put("last_close_at", lastCloseAt ?: JSONObject.NULL)

    /** Applies one sync record and answers it the way SyncManager reads the answer. */
    fun apply(rec: JSONObject, ids: () -> Long, now: String): JSONObject {
        val table = rec.optString("table"); val op = rec.optString("op"); val ref = rec.optString("client_ref")
        val d = rec.optJSONObject("data") ?: JSONObject()
        val rows = tables[table] ?: return error("unknown table $table")
        if (op == "create") {
            // A record delivered before whose answer was lost gets the same row again.
            rows.firstOrNull { ref.isNotEmpty() && it.optString("client_ref") == ref }?.let { return ok(table, it) }
            val row = create(table, d, now) ?: return error("parent row missing")
            if (!row.has("id")) { row.put("id", ids()); rows.add(row) }
            row.put("client_ref", ref)
            return ok(table, row)
        }
        val target = rows.firstOrNull {
            if (rec.has("server_id")) it.optLong("id") == rec.optLong("server_id") else it.optString("client_ref") == rec.optString("target_ref")
        } ?: return error("no such row")
        when ("$table/$op") {
            "shelves/update" -> copy(d, target, "name", "min_amount", "max_amount", "profit_pct")
            "shelves/delete" -> target.put("is_deleted", 1)
            "customers/deactivate" -> target.put("active", 0)
            "inventory_items/count" -> target.put("qty", d.optDouble("qty"))
            "inventory_items/delete" -> rows.remove(target)
            "reminders/done" -> target.put("status", "done")
            "reminders/snooze" -> target.put("due_date", "فردا")
            else -> return error("unknown op $op")
        }
        return ok(table, target)
    }

    private fun create(table: String, d: JSONObject, now: String): JSONObject? {
        val row = JSONObject()
        when (table) {
            "shelves" -> {
                // A default shelf with the same range is the one the client seeded too: claim it.
                val seeded = tables.getValue("shelves").firstOrNull {
                    it.optString("client_ref").isEmpty() && it.optInt("is_deleted") == 0 &&
                        it.optLong("min_amount") == d.optLong("min_amount") && it.optLong("max_amount") == d.optLong("max_amount")
                }
                val r = seeded ?: row.put("is_deleted", 0)
                copy(d, r, "name", "min_amount", "max_amount")
                return r.put("profit_pct", d.opt("profit_pct") ?: JSONObject.NULL)
            }
            "customers" -> row.put("number", (tables.getValue("customers").maxOfOrNull { it.optInt("number") } ?: 0) + 1)
                .put("active", 1).also { copy(d, it, "name", "phone") }
            "wholesalers" -> copy(d, row, "name", "place")
            "inventory_items" -> copy(d, row.put("tracked", 1), "name", "unit", "qty", "low_threshold", "expiry_date", "buy_price", "sell_price")
            "sales" -> {
                val amount = d.optLong("amount")
                val shelf = tables.getValue("shelves").filter { it.optInt("is_deleted") == 0 }.sortedBy { it.optLong("min_amount") }
                    .firstOrNull { amount in it.optLong("min_amount")..it.optLong("max_amount") }
                val pct = shelf?.takeIf { !it.isNull("profit_pct") }?.optDouble("profit_pct")
                row.put("amount", amount).put("shelf_id", shelf?.optLong("id") ?: JSONObject.NULL)
                    .put("profit", pct?.let { MoneyMath.profitFor(amount, it) } ?: JSONObject.NULL)
                    .put("profit_pct", pct ?: JSONObject.NULL).put("note", d.opt("note") ?: JSONObject.NULL)
            }
            // The wire names the parent by its client ref and the correction kind "اصلاح"; the
            // snapshot names it by server id and carries the kind as the app stores it.
            "nasya_entries", "wholesale_entries" -> {
                val nasya = table == "nasya_entries"
                val parent = tables.getValue(if (nasya) "customers" else "wholesalers")
                    .firstOrNull { it.optString("client_ref") == d.optString(if (nasya) "customer_ref" else "wholesaler_ref") } ?: return null
                val kind = d.optString("kind").let { if (it == "اصلاح") (if (nasya) "اصلاح-برد" else "اصلاح-گرفتم") else it }
                val lines = d.optJSONArray("lines")
                val total = if (d.has("amount")) d.optLong("amount") else (0 until (lines?.length() ?: 0)).sumOf { lines!!.getJSONObject(it).optLong("line_total") }
                row.put(if (nasya) "customer_id" else "wholesaler_id", parent.optLong("id")).put("kind", kind)
                    .put("lines_json", (lines ?: JSONArray()).toString()).put("total", total)
                    .put("due_text", d.opt("due_text") ?: JSONObject.NULL)
                    .put("balance_after", balance(table, parent.optLong("id")) + if (kind in adds(table)) total else -total)
            }
            "expenses" -> copy(d, row, "amount", "category", "method")
            "cashbox_closes" -> {
                val expected = expectedCashbox()
                row.put("expected", expected).put("counted", d.optLong("counted")).put("diff", d.optLong("counted") - expected)
                cashboxOpening = d.optLong("counted"); lastCloseAt = now
            }
            "reminders" -> copy(d, row.put("status", "open"), "text", "due_date")
            "documents" -> copy(d, row, "title", "linked_type", "linked_id")
            "envelope_moves" -> copy(d, row, "from", "to", "amount")
        }
        return row.put("created_at", now)
    }

    private fun adds(table: String) = if (table == "nasya_entries") setOf("برد", "اصلاح-برد") else setOf("گرفتم", "اصلاح-گرفتم")

    /** A customer's (or wholesaler's) balance: the two kinds of [adds] add, every other kind subtracts. */
    fun balance(table: String, parentId: Long): Long =
        tables.getValue(table).filter { it.optLong(if (table == "nasya_entries") "customer_id" else "wholesaler_id") == parentId }
            .sumOf { if (it.optString("kind") in adds(table)) it.optLong("total") else -it.optLong("total") }

    private fun since(table: String, from: String, pick: (JSONObject) -> Boolean = { true }) =
        tables.getValue(table).filter { it.optString("created_at") > from && pick(it) }

    /** Same sum as LocalDb.expectedCashbox, over the server's rows since the last close. */
    fun expectedCashbox(): Long {
        val from = lastCloseAt ?: "1970-01-01T00:00:00Z"
        return cashboxOpening + since("sales", from).sumOf { it.optLong("amount") } +
            since("nasya_entries", from) { it.optString("kind") == "رسید" }.sumOf { it.optLong("total") } -
            since("expenses", from) { it.optString("method") == "cash" }.sumOf { it.optLong("amount") } -
            since("wholesale_entries", from) { it.optString("kind") == "دادم" }.sumOf { it.optLong("total") } -
            since("envelope_moves", from).sumOf {
                if (it.optString("from") == CASHBOX) it.optLong("amount") else if (it.optString("to") == CASHBOX) -it.optLong("amount") else 0L
            }
    }

    fun envelopes(): Map<String, Long> {
        val out = linkedMapOf<String, Long>()
        for (m in tables.getValue("envelope_moves")) {
            val a = m.optLong("amount")
            if (m.optString("to") != CASHBOX) out[m.optString("to")] = (out[m.optString("to")] ?: 0L) + a
            if (m.optString("from") != CASHBOX) out[m.optString("from")] = (out[m.optString("from")] ?: 0L) - a
        }
        return out
    }

    fun snapshot(): JSONObject {
        val data = JSONObject()
        for ((t, rows) in tables) data.put(t, JSONArray(rows.map { JSONObject(it.toString()) }))
        data.put("envelopes", JSONArray(envelopes().map { (n, b) -> JSONObject().put("name", n).put("balance", b) }))
        return JSONObject().put("shop", shopJson()).put("data", data)
    }

    /** Replaces every record with those of [snapshot] (a Drive restore). */
    fun restore(snapshot: JSONObject) {
        val data = snapshot.optJSONObject("data") ?: JSONObject()
        for ((t, rows) in tables) {
            rows.clear()
            val arr = data.optJSONArray(t) ?: continue
            for (i in 0 until arr.length()) rows.add(arr.getJSONObject(i))
        }
        val s = snapshot.optJSONObject("shop") ?: return
        cashboxOpening = s.optLong("cashbox_opening")
        lastCloseAt = if (s.isNull("last_close_at")) null else s.optString("last_close_at")
    }

    fun isEmpty() = tables.values.all { it.isEmpty() || it === tables["shelves"] }

    /** The report figures ReportData carries, for the last [days] days. */
    fun report(range: String, days: Int, nowMs: Long): JSONObject {
        val from = isoUtc(nowMs - days * DAY); val prevFrom = isoUtc(nowMs - 2 * days * DAY)
        fun inRange(t: String) = tables.getValue(t).filter { it.optString("created_at") >= from }
        val sales = inRange("sales")
        val nasya = inRange("nasya_entries")
        fun nasyaSum(vararg kinds: String) = nasya.filter { it.optString("kind") in kinds }.sumOf { it.optLong("total") }
        val byShelf = sales.filter { !it.isNull("shelf_id") }.groupBy { it.optLong("shelf_id") }.mapValues { e -> e.value.sumOf { it.optLong("amount") } }
        val best = byShelf.maxByOrNull { it.value }
        val debtor = tables.getValue("customers").filter { it.optInt("active", 1) == 1 }
            .map { it to balance("nasya_entries", it.optLong("id")) }.maxByOrNull { it.second }?.takeIf { it.second > 0 }
        return JSONObject().put("range", range).put("sales", sales.sumOf { it.optLong("amount") })
            .put("profit_known", sales.sumOf { it.optLong("profit") }).put("sales_count", sales.size)
            .put("expenses", inRange("expenses").sumOf { it.optLong("amount") })
            .put("nasya_given", nasyaSum("برد", "اصلاح-برد")).put("nasya_received", nasyaSum("رسید"))
            .put("nasya_forgiven", nasyaSum("بخشیده"))
            .put("prev_sales", tables.getValue("sales").filter { it.optString("created_at").let { c -> c >= prevFrom && c < from } }.sumOf { it.optLong("amount") })
            .put("best_shelf", best?.let { b -> tables.getValue("shelves").firstOrNull { it.optLong("id") == b.key }?.optString("name") } ?: JSONObject.NULL)
            .put("best_shelf_total", best?.value ?: 0L)
            .put("top_debtor_name", debtor?.first?.optString("name") ?: JSONObject.NULL)
            .put("top_debtor_number", debtor?.first?.optInt("number") ?: JSONObject.NULL)
            .put("top_debtor_balance", debtor?.second ?: 0L)
    }

    /** Zakat at 2.5% of cash + envelopes + goods + what customers owe − what the shop owes. */
    fun zakat(): JSONObject {
        val goods = tables.getValue("inventory_items").sumOf {
            val price = if (!it.isNull("buy_price")) it.optLong("buy_price") else if (!it.isNull("sell_price")) it.optLong("sell_price") else 0L
            Math.round(it.optDouble("qty", 0.0) * price)
        }
        val owed = tables.getValue("customers").sumOf { maxOf(0L, balance("nasya_entries", it.optLong("id"))) }
        val owing = tables.getValue("wholesalers").sumOf { maxOf(0L, balance("wholesale_entries", it.optLong("id"))) }
        val base = expectedCashbox() + envelopes().values.sum() + goods + owed - owing
        val zakat = if (base > 0) Math.rint(base * 0.025).toLong() else 0L
        return JSONObject().put("base_afn", base).put("zakat_afn", zakat)
            .put("message_fa", "زکات: ${DariNumbers.money(zakat)} افغانی — از دارایی ${DariNumbers.money(base)} افغانی.")
    }

    private fun copy(from: JSONObject, to: JSONObject, vararg keys: String): JSONObject {
        for (k in keys) if (from.has(k)) to.put(k, from.get(k))
        return to
    }

    private fun ok(table: String, row: JSONObject): JSONObject {
        val r = JSONObject().put("status", "ok").put("server_id", row.optLong("id"))
        when (table) {
            "customers" -> r.put("number", row.optInt("number"))
            "nasya_entries", "wholesale_entries" -> r.put("balance_after", row.optLong("balance_after"))
            "sales" -> r.put("profit", row.opt("profit")).put("profit_pct", row.opt("profit_pct"))
        }
        return r
    }

    private fun error(message: String) = JSONObject().put("status", "error").put("message", message)

    companion object {
        const val CASHBOX = "صندوق"
        const val DAY = 86_400_000L
    }
}
