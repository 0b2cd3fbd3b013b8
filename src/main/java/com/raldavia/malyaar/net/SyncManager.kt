/*
 * Keeps the app usable offline: each record method writes the local database first, and when a
 * server shop id and a client ref exist it appends a JSON request to the outbox. syncAll later
 * drains that outbox. It replays plain REST rows one by one through apiRaw, posts sync records to
 * the shop's sync endpoint in batches, deletes delivered rows and stamps returned server ids onto
 * local rows. downloadShopData runs the one-time migrateUnsyncedToOutbox, flushes, then merges a
 * server snapshot. Every write path first checks writeBlocked and does nothing while it returns
 * true.
 */
package com.raldavia.malyaar.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.raldavia.malyaar.data.CashboxClose
import com.raldavia.malyaar.data.Customer
import com.raldavia.malyaar.data.Expense
import com.raldavia.malyaar.data.InventoryItem
import com.raldavia.malyaar.data.LocalDb
import com.raldavia.malyaar.data.NasyaEntry
import com.raldavia.malyaar.data.NasyaLine
import com.raldavia.malyaar.data.Reminder
import com.raldavia.malyaar.data.Sale
import com.raldavia.malyaar.data.Shelf
import com.raldavia.malyaar.data.WholesaleEntry
import com.raldavia.malyaar.data.Wholesaler
import com.raldavia.malyaar.util.MoneyMath
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * SyncManager — offline-first sync: local writes are queued in the outbox,
 * flushed by syncAll, and the shop snapshot is merged by downloadShopData.
 */
class SyncManager(
    private val context: Context,
    private val db: LocalDb,
    private val api: MalyaarApi,
    // Read-only state: writes are blocked while this returns true.
    private val writeBlocked: () -> Boolean = { false }
) {
    // Counts as online when the active network declares internet capability. It does not check
    // that the network is validated, so syncAll can still run into failing calls and bump tries.
    // Returns false when there is no active network or no capabilities.
    fun isOnline(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    // Queues a plain REST request for syncAll's first pass. A random UUID client_ref is added when
    // absent, and this changes the caller's own body object in place. Only the sales POST and
    // customer nasya POST paths can be replayed by apiRaw; any other path fails there and stays
    // queued.
    fun enqueue(method: String, path: String, body: JSONObject) {
        if (writeBlocked()) return
        if (!body.has("client_ref")) body.put("client_ref", UUID.randomUUID().toString())
        db.enqueueOutbox(method, path, body.toString())
    }

    // Builds one sync record and queues it on the shop's sync path. clientRef identifies this
    // record. targetRef and serverId name an existing row for non-create ops. localTable and
    // localId let syncAll stamp the returned server id onto the local row. Nothing is queued while
    // writes are blocked.
    fun enqueueSync(
        serverShopId: Long, table: String, op: String, clientRef: String,
        data: JSONObject, targetRef: String? = null, serverId: Long? = null,
        localTable: String? = null, localId: Long? = null
    ) {
        if (writeBlocked()) return
        val record = JSONObject().apply {
            put("table", table); put("op", op); put("client_ref", clientRef)
            if (targetRef != null) put("target_ref", targetRef)
            if (serverId != null) put("server_id", serverId)
            put("data", data)
            // local stamp target, read by syncAll to stamp the server id onto the local row
            if (localTable != null) put("local_table", localTable)
            if (localId != null) put("local_id", localId)
        }
        // The path ends in /sync, which is how syncAll routes the row into batching, and its third
        // segment carries the shop id used for grouping.
        db.enqueueOutbox("POST", "/shops/$serverShopId/sync", record.toString())
    }

    // Turns entry lines into the item, qty and line_total objects the sync records use; an empty
    // list gives an empty array.
    private fun linesJsonArray(lines: List<NasyaLine>): JSONArray {
        val arr = JSONArray()
        for (line in lines) {
            arr.put(JSONObject().apply {
                put("item", line.item)
                put("qty", line.qty)
                put("line_total", line.lineTotal)
            })
        }
        return arr
    }

    // Lets only one flush run at a time; a second caller does not wait for the lock and gets 0
    // back at once.
    private val syncMutex = Mutex()

    /** The one sync entrypoint: flushes the outbox and returns the number of delivered rows. */
    suspend fun syncAll(): Int = withContext(Dispatchers.IO) {
        if (!syncMutex.tryLock()) return@withContext 0
        // The unlock sits in finally, so an exception thrown while flushing still releases the
        // lock and later syncs can run.
        try { syncAllInner() } finally { syncMutex.unlock() }
    }

    // Makes two passes over a single snapshot of the outbox: plain REST rows first, then sync
    // rows. Returns how many rows were deleted as delivered. When offline it returns 0 without
    // touching the queue. A 402 response in either pass ends the whole flush at once and leaves
    // the remaining rows queued without bumping their tries.
    private suspend fun syncAllInner(): Int {
        if (!isOnline()) return 0
        var flushed = 0
        val rows = db.listOutbox()
        // Non-sync rows: replayed one by one through apiRaw.
        for (row in rows) {
            if (row.path.endsWith("/sync")) continue
            // A body that cannot be parsed is replayed as an empty object instead of stopping the
            // loop; apiRaw then falls back to its defaults.
            val json = try { JSONObject(row.bodyJson) } catch (_: Exception) { JSONObject() }
            val result = when (row.method) {
                "POST" -> apiRaw("POST", row.path, json)
                "PATCH" -> apiRaw("PATCH", row.path, json)
                "DELETE" -> apiRaw("DELETE", row.path, null)
                else -> ApiResult.Fail("bad_method", "روش ناشناخته")
            }
            // Success deletes the row. Any other failure, including a path apiRaw refuses, bumps
            // the tries counter, and the row stays queued for the next flush.
            when (result) {
                is ApiResult.Ok -> { db.deleteOutbox(row.id); flushed++ }
                is ApiResult.Fail -> if (result.httpCode == 402) return flushed
                    else db.bumpOutboxTries(row.id)
            }
        }
        // Sync rows: grouped per shop and sent in batches of 50.
        val syncRows = rows.filter { it.path.endsWith("/sync") }
        // The shop id is the third path segment: "/shops/12/sync" split on "/" gives "", "shops",
        // "12", "sync", so index 2 is 12. Rows whose segment is not a number group under null, are
        // skipped below and stay in the outbox.
        val groups = syncRows.groupBy { row ->
            row.path.split("/").getOrNull(2)?.toLongOrNull()
        }
        for ((shopId, groupRows) in groups) {
            if (shopId == null) continue
            // For example, 120 queued records for one shop go out as batches of 50, 50 and 20, one
            // syncBatch call each.
            for (batchRows in groupRows.chunked(50)) {
                val records = JSONArray()
                for (row in batchRows) {
                    // A record whose stored body does not parse is left out of the request array.
                    try { records.put(JSONObject(row.bodyJson)) }
                    catch (_: Exception) { /* corrupt outbox row: skipped */ }
                }
                // A batch with no parsable records is not sent, and its rows stay as they are.
                if (records.length() == 0) continue
                when (val res = api.syncBatch(shopId, records)) {
                    is ApiResult.Ok -> {
                        val results = res.value.optJSONArray("results") ?: JSONArray()
                        // Results are matched to batch rows by position: results[i] is taken as
                        // the outcome of batchRows[i]. If the server returns fewer results than
                        // rows, the unmatched rows stay queued; extra results are ignored.
                        val count = minOf(batchRows.size, results.length())
                        for (i in 0 until count) {
                            // A missing or non-object result entry is skipped, and its row stays
                            // queued.
                            val r = results.optJSONObject(i) ?: continue
                            // error: the row stays queued
                            if (r.optString("status") == "error") continue
                            // any other status: delivered
                            val row = batchRows[i]
                            db.deleteOutbox(row.id)
                            flushed++
                            // stamp the server id onto the local row
                            val data = try { JSONObject(row.bodyJson) }
                                catch (_: Exception) { JSONObject() }
                            // The stamp fields are read back from the queued record: local_table
                            // and local_id were written by enqueueSync, and server_id comes from
                            // the server's result. The -1 defaults mark an absent id, so the stamp
                            // runs only when all three are present and the ids are positive.
                            val table = data.optString("local_table")
                            val localId = data.optLong("local_id", -1L)
                            val serverId = r.optLong("server_id", -1L)
                            if (table.isNotEmpty() && localId > 0 && serverId > 0) {
                                // number and balance_after are passed whenever the key exists.
                                // profit and profit_pct are passed only when present and not JSON
                                // null. Absent values go to stampServerId as null.
                                val num = if (r.has("number")) r.optInt("number") else null
                                val bal = if (r.has("balance_after")) r.optLong("balance_after") else null
                                val profit = if (!r.isNull("profit")) r.optLong("profit") else null
                                val pct = if (!r.isNull("profit_pct")) r.optDouble("profit_pct") else null
                                db.stampServerId(table, localId, serverId, num, bal, profit, pct)
                            }
                        }
                    }
                    is ApiResult.Fail -> {
                        if (res.httpCode == 402) return flushed // payment required: stop flushing
                        // Any other failure bumps tries for every row in the batch, including rows
                        // whose bodies were left out, and the loop moves on to the next batch.
                        batchRows.forEach { db.bumpOutboxTries(it.id) }
                    }
                }
            }
        }
        return flushed
    }

    /** Replays a queued non-sync request through the MalyaarApi calls that cover its path. */
    private fun apiRaw(method: String, path: String, body: JSONObject?): ApiResult<JSONObject> {
        // shops/:id/sales POST
        if (path.startsWith("/shops/") && path.endsWith("/sales") && method == "POST") {
            // For a path of the form /shops/{id}/sales, index 2 of the split is the shop id. A
            // non-numeric segment fails with bad_path, which syncAllInner treats as an ordinary
            // failure and bumps tries.
            val shopId = path.split("/")[2].toLongOrNull() ?: return ApiResult.Fail("bad_path", "مسیر درست نیست")
            // If the body lacks them, or was replaced by an empty object after a parse failure,
            // amount becomes 0, note an empty string and client_ref null. The typed result is
            // reduced to an object holding only sale_id, because syncAllInner only tells Ok from
            // Fail.
            val r = api.createSale(shopId, body?.optLong("amount", 0) ?: 0L, body?.optString("note", "") ?: "", body?.optString("client_ref", null))
            return when (r) {
                is ApiResult.Ok -> ApiResult.Ok(JSONObject().apply { put("sale_id", r.value.saleId) })
                is ApiResult.Fail -> r
            }
        }
        // shops/:shopId/customers/:custId/nasya POST
        if (path.startsWith("/shops/") && path.contains("/customers/") && path.endsWith("/nasya") && method == "POST") {
            // "/shops/12/customers/7/nasya" splits into "", "shops", "12", "customers", "7",
            // "nasya", so index 2 is the shop id and index 4 the customer id.
            val parts = path.split("/")
            val shopId = parts.getOrNull(2)?.toLongOrNull() ?: return ApiResult.Fail("bad_path", "مسیر درست نیست")
            val custId = parts.getOrNull(4)?.toLongOrNull() ?: return ApiResult.Fail("bad_path", "مسیر درست نیست")
            // kind falls back to the fixed default string when the body has none, and the lines
            // array is rebuilt into NasyaLine objects for addNasya.
            val kind = body?.optString("kind", "برد") ?: "برد"
            val linesArr = body?.optJSONArray("lines")
            val lines = ArrayList<NasyaLine>()
            if (linesArr != null) {
                for (i in 0 until linesArr.length()) {
                    val obj = linesArr.getJSONObject(i)
                    lines.add(
                        NasyaLine(
                            item = obj.optString("item"),
                            qty = obj.optDouble("qty"),
                            lineTotal = obj.optLong("line_total")
                        )
                    )
                }
            }
            return api.addNasya(
                shopId, custId, kind, lines,
                body?.optLong("amount", 0) ?: 0L,
                body?.optString("due_text", "") ?: "",
                body?.optString("client_ref", null)
            )
        }
        // Every other path is refused with not_queued. syncAllInner bumps that row's tries on each
        // flush and keeps it queued.
        return ApiResult.Fail("not_queued", "این مسیر در صف پشتیبانی نمی\u200cشود — دستی همگام کن.")
    }

    /** Full shop download, merged into the local database. */
    suspend fun downloadShopData(localShopId: Long, serverShopId: Long): ApiResult<Map<String, Int>> =
        withContext(Dispatchers.IO) {
            // Queue unsynced local rows before the merge.
            migrateUnsyncedToOutbox(localShopId, serverShopId)
            // Flush the outbox first
            syncAll()
            // Migration and the flush run before the download so that rows written offline are
            // sent before the snapshot is fetched and merged. syncAll can return 0 without sending
            // anything, for example while offline or while another flush holds the lock; the
            // download still goes ahead.
            val res = api.downloadShop(serverShopId)
            if (res is ApiResult.Fail) return@withContext res
            // res can only be Ok here, because a Fail returned on the line above.
            val snapshot = (res as ApiResult.Ok).value
            // mergeShopData returns a map of counts. Any exception it throws becomes a
            // download_failed Fail for the caller instead of escaping.
            val counts = try {
                db.mergeShopData(localShopId, serverShopId, snapshot)
            } catch (e: Exception) {
                // Merge failed: reported to the user, who can retry.
                return@withContext ApiResult.Fail(
                    "download_failed", "دانلود ناتمام ماند — داده\u0654 گوشی دست نخورده، دوباره بگو."
                )
            }
            ApiResult.Ok(counts)
        }

    /**
     * One-time migration: queues every local row that has a client ref but no
     * server id, plus pending shelf deletes, customer deactivations, inventory
     * counts and done reminders, as sync records. Only inserts into the outbox.
     * Guarded by a flag so it runs only once.
     */
    suspend fun migrateUnsyncedToOutbox(localShopId: Long, serverShopId: Long): Unit =
        withContext(Dispatchers.IO) {
            // The flag is set only after every section below has queued its records. While writes
            // are blocked the method returns before setting it, so the migration runs again on a
            // later download.
            if (db.getFlag("sync_migration_v2_done")) return@withContext
            if (writeBlocked()) return@withContext
            // Holds the server's shelf list. It is fetched the first time a shelf that was created
            // and deleted offline needs resolving, then reused for the rest of the loop. If the
            // fetch fails it stays null, and the next such shelf tries the fetch again.
            var live: JSONArray? = null
            for (sh in db.listShelvesIncludingDeleted(localShopId)) {
                // A row without a client ref cannot be referenced by a sync record, so it is
                // skipped; every section below keeps the same rule.
                val cr = sh.clientRef ?: continue
                if (sh.isDeleted) {
                    if (sh.serverId != null) {
                        enqueueSync(
                            serverShopId, "shelves", "delete", db.newRef(), JSONObject(),
                            targetRef = cr, serverId = sh.serverId
                        )
                    } else {
                        // created AND deleted offline: resolve the server row by range
                        if (live == null) {
                            live = (api.listShelves(serverShopId) as? ApiResult.Ok)?.value
                        }
                        var sid: Long? = null
                        if (live != null) {
                            for (i in 0 until live.length()) {
                                val o = live.optJSONObject(i) ?: continue
                                // A server shelf matches when both its min and max amounts equal
                                // the local shelf's, and the first match wins. For example, a
                                // local shelf of 1000 to 5000 matches a server row with min_amount
                                // 1000 and max_amount 5000, whatever its name.
                                if (o.optLong("min_amount") == sh.minAmount
                                    && o.optLong("max_amount") == sh.maxAmount) {
                                    sid = o.optLong("id"); break
                                }
                            }
                        }
                        // When no server row matches, nothing is queued for this deleted shelf.
                        // When one matches, its id is stamped locally before the delete is queued.
                        if (sid != null) {
                            db.stampServerId("shelves", sh.id, sid)
                            enqueueSync(
                                serverShopId, "shelves", "delete", db.newRef(), JSONObject(),
                                targetRef = cr, serverId = sid
                            )
                        }
                    }
                    // A deleted shelf never reaches the create or update branches below.
                    continue
                }
                // A create carries the shelf's own client ref and a local stamp target. An update
                // gets a fresh ref from newRef and points at the existing row through targetRef
                // and serverId, so each update is a separate record.
                if (sh.serverId == null) {
                    enqueueSync(
                        serverShopId, "shelves", "create", cr,
                        JSONObject().apply {
                            put("name", sh.name); put("min_amount", sh.minAmount); put("max_amount", sh.maxAmount)
                            sh.profitPct?.let { put("profit_pct", it) }
                        },
                        localTable = "shelves", localId = sh.id
                    )
                } else {
                    enqueueSync(
                        serverShopId, "shelves", "update", db.newRef(),
                        JSONObject().apply {
                            put("name", sh.name); put("min_amount", sh.minAmount); put("max_amount", sh.maxAmount)
                            sh.profitPct?.let { put("profit_pct", it) }
                        },
                        targetRef = cr, serverId = sh.serverId
                    )
                }
            }
            for (c in db.listCustomersIncludingInactive(localShopId)) {
                val cr = c.clientRef ?: continue
                // An inactive customer produces a deactivate only when the server already has it;
                // one that was never uploaded is neither created nor deactivated. An active
                // customer that already has a server id needs nothing.
                if (!c.active) {
                    if (c.serverId != null) {
                        enqueueSync(
                            serverShopId, "customers", "deactivate", db.newRef(), JSONObject(),
                            targetRef = cr, serverId = c.serverId
                        )
                    }
                    continue
                }
                if (c.serverId == null) {
                    enqueueSync(serverShopId, "customers", "create", cr,
                        JSONObject().apply { put("name", c.name); putOptString("phone", c.phone) },
                        localTable = "customers", localId = c.id)
                }
            }
            // Wholesalers only need a create; one that already has a server id queues nothing.
            for (w in db.listWholesalers(localShopId)) {
                if (w.serverId == null) {
                    val cr = w.clientRef ?: continue
                    enqueueSync(serverShopId, "wholesalers", "create", cr,
                        JSONObject().apply { put("name", w.name); putOptString("place", w.place) },
                        localTable = "wholesalers", localId = w.id)
                }
            }
            // An item already on the server is queued as a count carrying the current local qty,
            // not as an update. An item not yet uploaded is created with its optional fields added
            // only when non-null.
            for (inv in db.listInventory(localShopId)) {
                val cr = inv.clientRef ?: continue
                if (inv.serverId == null) {
                    enqueueSync(serverShopId, "inventory_items", "create", cr,
                        JSONObject().apply {
                            put("name", inv.name); put("unit", inv.unit); put("qty", inv.qty)
                            inv.lowLimit?.let { put("low_threshold", it) }
                            inv.expiry?.let { put("expiry_date", it) }
                            inv.buyPrice?.let { put("buy_price", it) }
                            inv.sellPrice?.let { put("sell_price", it) }
                        },
                        localTable = "inventory", localId = inv.id)
                } else {
                    // existing item: queued as a count
                    enqueueSync(serverShopId, "inventory_items", "count", db.newRef(),
                        JSONObject().apply { put("qty", inv.qty); put("reason", "شمارش") },
                        targetRef = cr, serverId = inv.serverId)
                }
            }
            // 100000 is the row limit passed to listSales; expenses below use the same limit.
            for (sale in db.listSales(localShopId, 100000)) {
                if (sale.serverId != null) continue
                val cr = sale.clientRef ?: continue
                enqueueSync(serverShopId, "sales", "create", cr,
                    JSONObject().apply { put("amount", sale.amount); putOptString("note", sale.note) },
                    localTable = "sales", localId = sale.id)
            }
            for (entry in db.listNasyaAll(localShopId)) {
                if (entry.serverId != null) continue
                val cr = entry.clientRef ?: continue
                // An entry whose customer has no client ref is skipped, because the record refers
                // to its customer by ref and not by local id.
                val ccr = db.getClientRef("customers", entry.customerId) ?: continue
                // One local kind is renamed to the shorter external kind, the same mapping
                // recordNasyaOffline applies. The two kinds tested below send lines, and every
                // other kind sends only the entry total as amount.
                val kind = if (entry.kind == "اصلاح-برد") "اصلاح" else entry.kind
                enqueueSync(serverShopId, "nasya_entries", "create", cr,
                    JSONObject().apply {
                        put("kind", kind); put("customer_ref", ccr); putOptString("due_text", entry.dueText)
                        if (kind == "برد" || kind == "اصلاح") {
                            put("lines", linesJsonArray(entry.lines))
                        } else {
                            put("amount", entry.total)
                        }
                    },
                    localTable = "nasya", localId = entry.id)
            }
            for (we in db.listWholesaleEntriesAll(localShopId)) {
                if (we.serverId != null) continue
                val cr = we.clientRef ?: continue
                val wcr = db.getClientRef("wholesalers", we.wholesalerId) ?: continue
                // The local wholesale kind is renamed the same way. An entry whose wholesaler has
                // no client ref is skipped.
                val kind = if (we.kind == "اصلاح-گرفتم") "اصلاح" else we.kind
                enqueueSync(serverShopId, "wholesale_entries", "create", cr,
                    JSONObject().apply {
                        put("kind", kind); put("wholesaler_ref", wcr); putOptString("due_text", we.dueText)
                        put("lines", linesJsonArray(we.lines))   // wholesale keeps lines for ALL kinds
                        put("amount", we.total)
                    },
                    localTable = "wholesale_entries", localId = we.id)
            }
            for (exp in db.listExpenses(localShopId, 100000)) {
                if (exp.serverId != null) continue
                val cr = exp.clientRef ?: continue
                enqueueSync(serverShopId, "expenses", "create", cr,
                    JSONObject().apply { put("amount", exp.amount); put("category", exp.category); put("method", exp.method) },
                    localTable = "expenses", localId = exp.id)
            }
            for (cc in db.listCashboxClosesAll(localShopId)) {
                if (cc.serverId != null) continue
                val cr = cc.clientRef ?: continue
                enqueueSync(serverShopId, "cashbox_closes", "create", cr,
                    JSONObject().apply { put("counted", cc.counted) },
                    localTable = "cashbox_closes", localId = cc.id)
            }
            // An unsynced reminder is created, and if it is already done a done record is queued
            // after the create. That record names its target by client ref alone, since there is
            // no server id yet. A synced reminder queues done only when it is done; an open synced
            // reminder needs nothing.
            for (r in db.listRemindersIncludingDone(localShopId)) {
                val cr = r.clientRef ?: continue
                if (r.serverId == null) {
                    enqueueSync(serverShopId, "reminders", "create", cr,
                        JSONObject().apply { put("text", r.text); putOptString("due_date", r.dueDate) },
                        localTable = "reminders", localId = r.id)
                    if (r.done) {
                        enqueueSync(serverShopId, "reminders", "done", db.newRef(), JSONObject(), targetRef = cr)
                    }
                } else if (r.done) {
                    enqueueSync(serverShopId, "reminders", "done", db.newRef(),
                        JSONObject(), targetRef = cr, serverId = r.serverId)
                }
            }
            // Documents without a server id are created with their title and link fields, and a
            // local stamp target so syncAll can record the returned id.
            for (doc in db.listDocumentsFull(localShopId)) {
                if (doc.serverId != null) continue
                val cr = doc.clientRef ?: continue
                enqueueSync(serverShopId, "documents", "create", cr,
                    JSONObject().apply {
                        put("title", doc.title); putOptString("linked_type", doc.linkedType); put("linked_id", doc.linkedId)
                    },
                    localTable = "documents", localId = doc.id)
            }
            // Set last, after everything has been queued. Rows written afterwards are queued
            // directly by the record methods below.
            db.setFlag("sync_migration_v2_done", true)
        }

    /**
     * Typed offline sale: local row first, `sales`/`create`/client_ref queued.
     * Returns the local id, -1 if writes are blocked.
     * profit_pct is snapshotted from the CURRENT shelves matching the amount.
     */
    fun recordSaleOffline(
        shopId: Long, serverShopId: Long?, amount: Long, note: String, unit: String, itemName: String
    ): Long {
        if (writeBlocked()) return -1L
        // The shelf whose amount range fits this sale supplies profitPct. With no matching shelf
        // or no percent set, both profit and pct are stored as null.
        val shelf = db.findShelfForAmount(shopId, amount)
        val pct = shelf?.profitPct
        val profit = if (pct != null) MoneyMath.profitFor(amount, pct) else null
        val id = db.insertSale(
            Sale(shopId = shopId, amount = amount, unit = unit, itemName = itemName,
                note = note, shelfId = shelf?.id, profit = profit, profitPct = pct)
        )
        // The client ref is read back after the insert. The local row is kept even when no server
        // shop is linked; in that case nothing is queued.
        val ref = db.getClientRef("sales", id)
        if (ref != null && serverShopId != null) {
            // Only amount and note are sent. Unit, item name, shelf and profit stay local, and any
            // profit figures the server returns reach the row through syncAll's stamp.
            enqueueSync(serverShopId, "sales", "create", ref,
                JSONObject().apply { put("amount", amount); putOptString("note", note) },
                localTable = "sales", localId = id)
        }
        return id
    }

    fun recordCustomerOffline(shopId: Long, serverShopId: Long?, name: String, phone: String = ""): Long {
        if (writeBlocked()) return -1L
        // The customer number is taken locally from nextCustomerNumber and is not sent. syncAll
        // passes any number the server returns on to stampServerId.
        val number = db.nextCustomerNumber(shopId)
        val id = db.insertCustomer(Customer(shopId = shopId, number = number, name = name, phone = phone))
        val ref = db.getClientRef("customers", id)
        if (ref != null && serverShopId != null) {
            enqueueSync(serverShopId, "customers", "create", ref,
                JSONObject().apply { put("name", name); putOptString("phone", phone) },
                localTable = "customers", localId = id)
        }
        return id
    }

    fun recordNasyaOffline(
        shopId: Long, serverShopId: Long?, customerLocalId: Long, kind: String,
        lines: List<NasyaLine>, total: Long, balanceAfter: Long,
        dueText: String = "", amount: Long = 0L
    ): Long {
        if (writeBlocked()) return -1L
        // The database keeps the local kind, while the outbox record carries the external kind.
        val externalKind = if (kind == "اصلاح-برد") "اصلاح" else kind
        val id = db.insertNasya(
            NasyaEntry(shopId = shopId, customerId = customerLocalId, kind = kind,
                lines = lines, total = total, balanceAfter = balanceAfter, dueText = dueText)
        )
        val ref = db.getClientRef("nasya", id)
        // Without the customer's client ref, or without a server shop, the entry is saved locally
        // but never queued.
        if (ref != null) {
            val customerRef = db.getClientRef("customers", customerLocalId)
            if (serverShopId != null && customerRef != null) {
                enqueueSync(serverShopId, "nasya_entries", "create", ref,
                    JSONObject().apply {
                        put("kind", externalKind); put("customer_ref", customerRef)
                        putOptString("due_text", dueText)
                        // For the other kinds, amount 0 with total 5000 sends 5000, and amount
                        // 3000 sends 3000.
                        if (externalKind == "برد" || externalKind == "اصلاح") {
                            put("lines", linesJsonArray(lines))
                        } else {
                            // other kinds send an amount, falling back to the total
                            put("amount", if (amount > 0) amount else total)
                        }
                    },
                    localTable = "nasya", localId = id)
            }
        }
        return id
    }

    fun recordWholesalerOffline(shopId: Long, serverShopId: Long?, name: String, place: String): Long {
        if (writeBlocked()) return -1L
        val id = db.insertWholesaler(Wholesaler(shopId = shopId, name = name, place = place))
        val ref = db.getClientRef("wholesalers", id)
        if (ref != null && serverShopId != null) {
            enqueueSync(serverShopId, "wholesalers", "create", ref,
                JSONObject().apply { put("name", name); putOptString("place", place) },
                localTable = "wholesalers", localId = id)
        }
        return id
    }

    fun recordWholesaleEntryOffline(
        shopId: Long, serverShopId: Long?, wholesalerLocalId: Long, kind: String,
        lines: List<NasyaLine>, total: Long, balanceAfter: Long, dueText: String = ""
    ): Long {
        if (writeBlocked()) return -1L
        // Unlike customer entries, wholesale records carry both the lines and the total as amount
        // for every kind.
        val externalKind = if (kind == "اصلاح-گرفتم") "اصلاح" else kind
        val id = db.insertWholesaleEntry(
            WholesaleEntry(shopId = shopId, wholesalerId = wholesalerLocalId, kind = kind,
                lines = lines, total = total, balanceAfter = balanceAfter, dueText = dueText)
        )
        val ref = db.getClientRef("wholesale_entries", id)
        if (ref != null) {
            val wcr = db.getClientRef("wholesalers", wholesalerLocalId)
            // The entry is queued only when the wholesaler has a client ref and a server shop is
            // linked; otherwise it stays local.
            if (serverShopId != null && wcr != null) {
                enqueueSync(serverShopId, "wholesale_entries", "create", ref,
                    JSONObject().apply {
                        put("kind", externalKind); put("wholesaler_ref", wcr)
                        putOptString("due_text", dueText); put("lines", linesJsonArray(lines))
                        put("amount", total)
                    },
                    localTable = "wholesale_entries", localId = id)
            }
        }
        return id
    }

    fun recordInventoryOffline(
        shopId: Long, serverShopId: Long?, name: String, unit: String,
        qty: Double, lowLimit: Double? = null, expiry: String? = null, sellPrice: Long? = null
    ): Long {
        // Each optional field is added only when non-null. This method has no buy price parameter,
        // unlike the migration's inventory create.
        if (writeBlocked()) return -1L
        val id = db.insertInventory(
            InventoryItem(shopId = shopId, name = name, unit = unit, qty = qty,
                lowLimit = lowLimit, expiry = expiry, sellPrice = sellPrice)
        )
        val ref = db.getClientRef("inventory", id)
        if (ref != null && serverShopId != null) {
            enqueueSync(serverShopId, "inventory_items", "create", ref,
                JSONObject().apply {
                    put("name", name); put("unit", unit); put("qty", qty)
                    lowLimit?.let { put("low_threshold", it) }
                    expiry?.let { put("expiry_date", it) }
                    sellPrice?.let { put("sell_price", it) }
                },
                localTable = "inventory", localId = id)
        }
        return id
    }

    /** Inventory count: sets the local qty, then queues a count. */
    fun recordInventoryCountOffline(shopId: Long, serverShopId: Long?, itemLocalId: Long, qty: Double, reason: String) {
        if (writeBlocked()) return
        // The local qty changes even when the item has no client ref or there is no server shop;
        // in those cases the count is never queued.
        db.updateInventoryQty(itemLocalId, qty, reason)
        val ref = db.getClientRef("inventory", itemLocalId) ?: return
        // serverId is null for an item not yet uploaded, and the record then names the item only
        // through targetRef.
        val serverId = db.getServerId("inventory", itemLocalId)
        if (serverShopId == null) return
        enqueueSync(serverShopId, "inventory_items", "count", db.newRef(),
            JSONObject().apply { put("qty", qty); put("reason", reason) },
            targetRef = ref, serverId = serverId)
    }

    fun recordInventoryDeleteOffline(shopId: Long, serverShopId: Long?, itemLocalId: Long) {
        if (writeBlocked()) return
        // The ref and server id are read before deleteInventory runs, so the queued record does
        // not need the row after it is deleted.
        val ref = db.getClientRef("inventory", itemLocalId)
        val serverId = db.getServerId("inventory", itemLocalId)
        db.deleteInventory(itemLocalId)
        if (serverShopId != null && ref != null) {
            enqueueSync(serverShopId, "inventory_items", "delete", db.newRef(),
                JSONObject(), targetRef = ref, serverId = serverId)
        }
    }

    fun recordExpenseOffline(shopId: Long, serverShopId: Long?, amount: Long, category: String, method: String = "cash"): Long {
        if (writeBlocked()) return -1L
        val id = db.insertExpense(Expense(shopId = shopId, amount = amount, category = category, method = method))
        val ref = db.getClientRef("expenses", id)
        if (ref != null && serverShopId != null) {
            enqueueSync(serverShopId, "expenses", "create", ref,
                JSONObject().apply { put("amount", amount); put("category", category); put("method", method) },
                localTable = "expenses", localId = id)
        }
        return id
    }

    fun recordCashboxCloseOffline(shopId: Long, serverShopId: Long?, expected: Long, counted: Long, diff: Long): Long {
        if (writeBlocked()) return -1L
        val id = db.insertCashboxClose(CashboxClose(shopId = shopId, expected = expected, counted = counted, diff = diff))
        // Closing also sets the shop's cashbox to the counted amount with the current time. Only
        // counted is sent; expected and diff stay local.
        db.updateShopCashbox(shopId, counted, db.nowIso())
        val ref = db.getClientRef("cashbox_closes", id)
        if (ref != null && serverShopId != null) {
            enqueueSync(serverShopId, "cashbox_closes", "create", ref,
                JSONObject().apply { put("counted", counted) },
                localTable = "cashbox_closes", localId = id)
        }
        return id
    }

    /** Envelope move: applied locally first, then envelope_moves/create queued. */
    fun recordEnvelopeTransferOffline(
        shopId: Long, serverShopId: Long?, envelopeId: Long, amount: Long, fund: Boolean
    ): LocalDb.EnvelopeTransferResult {
        // Blocked writes return an Error result here rather than -1, because the caller expects a
        // transfer result.
        if (writeBlocked()) return LocalDb.EnvelopeTransferResult.Error("اشتراک تمام شده — اول پرداخت کن.")
        val result = db.transferEnvelope(shopId, envelopeId, amount, fund)
        if (result is LocalDb.EnvelopeTransferResult.Ok && serverShopId != null) {
            // The client ref comes from the transfer result. No localTable is given, so syncAll
            // has nothing to stamp for this record. Envelopes are named by their from and to
            // names, not by id.
            enqueueSync(serverShopId, "envelope_moves", "create", result.clientRef,
                JSONObject().apply {
                    put("from", result.fromName); put("to", result.toName); put("amount", amount)
                })
        }
        return result
    }

    fun recordReminderOffline(shopId: Long, serverShopId: Long?, text: String, dueDate: String = ""): Long {
        if (writeBlocked()) return -1L
        val id = db.insertReminder(Reminder(shopId = shopId, text = text, dueDate = dueDate))
        val ref = db.getClientRef("reminders", id)
        if (ref != null && serverShopId != null) {
            enqueueSync(serverShopId, "reminders", "create", ref,
                JSONObject().apply { put("text", text); putOptString("due_date", dueDate) },
                localTable = "reminders", localId = id)
        }
        return id
    }

    fun recordReminderDoneOffline(shopId: Long, serverShopId: Long?, reminderLocalId: Long) {
        if (writeBlocked()) return
        // The ref and server id are read before the reminder is marked done locally; an unsynced
        // reminder is targeted by ref alone.
        val ref = db.getClientRef("reminders", reminderLocalId)
        val serverId = db.getServerId("reminders", reminderLocalId)
        db.markReminderDone(reminderLocalId)
        if (serverShopId != null && ref != null) {
            enqueueSync(serverShopId, "reminders", "done", db.newRef(),
                JSONObject(), targetRef = ref, serverId = serverId)
        }
    }

    fun recordReminderSnoozeOffline(shopId: Long, serverShopId: Long?, reminderLocalId: Long) {
        if (writeBlocked()) return
        val ref = db.getClientRef("reminders", reminderLocalId)
        val serverId = db.getServerId("reminders", reminderLocalId)
        // Locally the due date becomes a fixed text value. The server record carries no date, only
        // the snooze op on the target reminder.
        db.updateReminderDueDate(reminderLocalId, "فردا")
        if (serverShopId != null && ref != null) {
            enqueueSync(serverShopId, "reminders", "snooze", db.newRef(),
                JSONObject(), targetRef = ref, serverId = serverId)
        }
    }

    fun recordDocumentOffline(shopId: Long, serverShopId: Long?, title: String, linkedType: String = "", linkedId: Long = 0L): Long {
        if (writeBlocked()) return -1L
        // linkedId defaults to 0 and is sent even when no link is given.
        val id = db.insertDocument(shopId, title, "", linkedType, linkedId)
        val ref = db.getClientRef("documents", id)
        if (ref != null && serverShopId != null) {
            enqueueSync(serverShopId, "documents", "create", ref,
                JSONObject().apply {
                    put("title", title); putOptString("linked_type", linkedType); put("linked_id", linkedId)
                },
                localTable = "documents", localId = id)
        }
        return id
    }

    fun recordShelfCreateOffline(shopId: Long, serverShopId: Long?, name: String, min: Long, max: Long, pct: Double?): Long {
        if (writeBlocked()) return -1L
        val shelf = Shelf(shopId = shopId, name = name, minAmount = min, maxAmount = max, profitPct = pct)
        val id = db.insertShelf(shelf)
        val ref = db.getClientRef("shelves", id)
        if (ref != null && serverShopId != null) {
            enqueueSync(serverShopId, "shelves", "create", ref,
                JSONObject().apply {
                    put("name", name); put("min_amount", min); put("max_amount", max)
                    pct?.let { put("profit_pct", it) }
                },
                localTable = "shelves", localId = id)
        }
        return id
    }

    fun recordShelfUpdateOffline(shopId: Long, serverShopId: Long?, shelf: Shelf) {
        if (writeBlocked()) return
        // The ref on the passed shelf is used first, falling back to a lookup by local id, and it
        // is read before updateShelf writes the row.
        val ref = shelf.clientRef ?: db.getClientRef("shelves", shelf.id)
        db.updateShelf(shelf)
        if (serverShopId != null && ref != null) {
            enqueueSync(serverShopId, "shelves", "update", db.newRef(),
                JSONObject().apply {
                    put("name", shelf.name); put("min_amount", shelf.minAmount); put("max_amount", shelf.maxAmount)
                    shelf.profitPct?.let { put("profit_pct", it) }
                },
                targetRef = ref, serverId = shelf.serverId)
        }
    }

    fun recordShelfDeleteOffline(shopId: Long, serverShopId: Long?, shelfLocalId: Long) {
        if (writeBlocked()) return
        // The ref and server id are captured before deleteShelf runs, so the queued delete still
        // names the server row.
        val ref = db.getClientRef("shelves", shelfLocalId)
        val serverId = db.getServerId("shelves", shelfLocalId)
        db.deleteShelf(shelfLocalId)
        if (serverShopId != null && ref != null) {
            enqueueSync(serverShopId, "shelves", "delete", db.newRef(),
                JSONObject(), targetRef = ref, serverId = serverId)
        }
    }
}
