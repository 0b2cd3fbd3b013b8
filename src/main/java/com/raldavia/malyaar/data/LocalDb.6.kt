package com.raldavia.malyaar.data

import android.content.ContentValues
import android.content.Context
import net.sqlcipher.database.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject

class LocalDb private constructor(private val ctx: Context) :
    SQLiteOpenHelper(ctx.applicationContext, DB_NAME, "DB_PASSWORD_PLACEHOLDER".toCharArray(), null, DB_VERSION, 0, null, null, false) {

    // Writes a shop snapshot into the local database section by section inside one transaction
    // and returns the number of rows handled per section.
    fun mergeShopData(localShopId: Long, serverShopId: Long, snapshot: JSONObject): Map<String, Int> {
        val counts = mutableMapOf<String, Int>()
        // A snapshot may wrap its sections in a "data" object or carry them at the top level. Both
        // {"data":{"shelves":[...]}} and {"shelves":[...]} read the same shelves.
        var data = snapshot.optJSONObject("data")
        if (data == null) {
            data = snapshot
        }
        val root: JSONObject = data
        val database = getWritableDatabase()
        database.beginTransaction()
        // Cleared just before endTransaction. If endTransaction itself throws, the catch block
        // then won't end the transaction a second time. Any throw before setTransactionSuccessful
        // rolls back every section written so far, so a snapshot is applied whole or not at all.
        var inTx = true
        try {
            var localCount = 0
            // Sections run in a fixed order. Shelves, customers and wholesalers must come before
            // sales, nasya entries and wholesale entries, because those later sections turn server
            // ids into local ids through localMap, localMap2 and localMap3. The maps start from
            // rows already linked in the database and gain the rows written here.
            val localMap: MutableMap<Long, Long> = serverToLocalMap(database, localShopId, "shelves").toMutableMap()
            // Collects every server id in the section for pruneAbsent. The set collapses
            // duplicates. A missing "id" reads as 0 through optLong, so all such items share
            // server id 0.
            val seenServer: MutableSet<Long> = LinkedHashSet<Long>()
            val shelves: JSONArray = arr(root, "shelves")
            var shelfCount = 0
            while (shelfCount < shelves.length()) {
                val item: JSONObject? = shelves.optJSONObject(shelfCount)
                if (item != null) {
                    val serverId = item.optLong("id")
                    seenServer.add(serverId)
                    val values = ContentValues()
                    values.put("shop_id", localShopId)
                    values.put("name", optString(item, "name"))
                    values.put("min_amount", item.optLong("min_amount"))
                    values.put("max_amount", item.optLong("max_amount"))
                    val profitPct = optDouble(item, "profit_pct")
                    putDouble(values, "profit_pct", profitPct)
                    // is_deleted defaults to 0 when absent, so a shelf missing the flag is stored
                    // as not deleted.
                    values.put("is_deleted", item.optInt("is_deleted", 0))
                    var resultId: Long? = null
                    if (localMap[serverId] == null) {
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
                        // server_id is only set on this takeover path. On the upsert path the
                        // server id is passed to upsert separately.
                        values.put("server_id", serverId)
                        val updated =
                            database.update("shelves", values, "id=?", arrayOf(resultId.toString()))
                        if (updated > 0) {
                            // Recorded so that sales later in this same snapshot resolve their
                            // shelf_id to this row.
                            localMap.put(serverId, resultId)
                            localCount++
                        }
                    } else {
                        // An empty or missing client_ref is passed to upsert as null rather than
                        // as an empty string.
                        val ref = optString(item, "client_ref").takeIf { it.isNotEmpty() }
                        val ok = upsert(database, this, localShopId, "shelves", serverId, values, ref)
                        if (ok) {
                            val localId = localIdByServerId(database, localShopId, "shelves", serverId)
                            if (localId != null) {
                                localMap.put(serverId, localId)
                            }
                            localCount++
                        }
                    }
                }
                shelfCount++
            }
            counts.put("shelves", localCount)
            // Runs right after the section's loop, with the table name and the JSON section key.
            // For nasya and inventory the two names differ.
            pruneAbsent(root, database, localShopId, "shelves", "shelves", seenServer)
            var localCount2 = 0
            val localMap2: MutableMap<Long, Long> = serverToLocalMap(database, localShopId, "customers").toMutableMap()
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
                    // active defaults to 1, so a customer missing the flag stays active.
                    values2.put("active", item.optInt("active", 1))
                    val ref2 = optString(item, "client_ref").takeIf { it.isNotEmpty() }
                    val ok2 = upsert(database, this, localShopId, "customers", serverId2, values2, ref2)
                    if (ok2) {
                        val localId2 = localIdByServerId(database, localShopId, "customers", serverId2)
                        if (localId2 != null) {
                            localMap2.put(serverId2, localId2)
                        }
                        localCount2++
                    }
                }
                customerCount++
            }
            counts.put("customers", localCount2)
            pruneAbsent(root, database, localShopId, "customers", "customers", seenServer2)
            var localCount3 = 0
            val localMap3: MutableMap<Long, Long> = serverToLocalMap(database, localShopId, "wholesalers").toMutableMap()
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
                            localMap3.put(serverId3, localId3)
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
                    // Looked up before the values are built, so it is known which sales already
                    // exist locally.
                    val localId4 = localIdByServerId(database, localShopId, "sales", serverId4)
                    val values4 = ContentValues()
                    values4.put("shop_id", localShopId)
                    values4.put("amount", item.optLong("amount"))
                    val shelfServerId = optLong(item, "shelf_id")
                    // When the sale has no shelf_id, or the shelf isn't in localMap, a null local
                    // id goes to putLong.
                    val shelfLocalId = if (shelfServerId != null) localMap[shelfServerId] else null
                    putLong(values4, "shelf_id", shelfLocalId)
                    putLong(values4, "profit", optLong(item, "profit"))
                    val profitPct2 = optDouble(item, "profit_pct")
                    putDouble(values4, "profit_pct", profitPct2)
                    values4.put("note", optString(item, "note"))
                    values4.put("created_at", optString(item, "created_at"))
                    values4.put("synced", 1)
                    // An existing sale is updated in place, so its unit and item_name are not in
                    // the values and keep their local content.
                    if (localId4 != null) {
                        val updated3 = database.update("sales", values4, "id=?", arrayOf(localId4.toString()))
                        if (updated3 > 0) {
                            localCount4++
                        }
                    } else {
                        // Only a sale that is new locally gets empty unit and item_name. The
                        // snapshot does not carry these columns.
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
                    // An entry whose customer has no local row is skipped and not counted. Its id
                    // is already in seenServer5, though, so it is still passed to pruneAbsent as
                    // seen.
                    val customerLocalId = localMap2[item.optLong("customer_id")]
                    if (customerLocalId != null) {
                        val values5 = ContentValues()
                        values5.put("shop_id", localShopId)
                        values5.put("customer_id", customerLocalId)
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
                    // As with nasya entries, an unknown wholesaler skips the row, but its id stays
                    // in the seen set.
                    val wholesalerLocalId = localMap3[item.optLong("wholesaler_id")]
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
                    val serverId7 = item.optLong("id")
                    seenServer7.add(serverId7)
                    val values7 = ContentValues()
                    values7.put("shop_id", localShopId)
                    values7.put("name", optString(item, "name"))
                    values7.put("unit", optString(item, "unit", "\u062f\u0627\u0646\u0647"))
                    values7.put("qty", item.optDouble("qty"))
                    val lowThreshold = optDouble(item, "low_threshold")
                    putDouble(values7, "low_limit", lowThreshold)
                    // expiry is left out of the values entirely when expiry_date is missing or
                    // JSON null.
                    if (!item.isNull("expiry_date")) {
                        values7.put("expiry", item.optString("expiry_date"))
                    }
                    val buyPrice = optLong(item, "buy_price")
                    putLong(values7, "buy_price", buyPrice)
                    val sellPrice = optLong(item, "sell_price")
                    putLong(values7, "sell_price", sellPrice)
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
            // Envelopes have no server id and no seen set. They are matched by name, only their
            // balance is refreshed, and envelopes absent from the snapshot are never pruned.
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
                        // insert returns -1 on failure, so only a real row id is counted.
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
                    // Any status other than "open" marks the reminder done. A missing status
                    // counts as open, so done is 0.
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
                    val localId5 = localIdByServerId(database, localShopId, "documents", serverId11)
                    val values13 = ContentValues()
                    values13.put("shop_id", localShopId)
                    values13.put("title", optString(item, "title"))
                    values13.put("linked_type", optString(item, "linked_type"))
                    val linkedId = optLong(item, "linked_id")
                    putLong(values13, "linked_id", linkedId)
                    values13.put("created_at", optString(item, "created_at"))
                    // An existing document is updated without touching path, so a local path
                    // survives the merge. Only a new document gets an empty path.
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
            // A top-level "shop" object takes precedence over one inside "data". The shops row is
            // only updated, never inserted, and isn't included in counts.
            val shop = snapshot.optJSONObject("shop") ?: root.optJSONObject("shop")
            if (shop != null) {
                val values14 = ContentValues()
                values14.put("name", optString(shop, "name"))
                values14.put("kind", optString(shop, "kind", "\u062f\u06a9\u0627\u0646"))
                values14.put("agent_name", optString(shop, "agent_name", "\u062d\u0633\u0627\u0628\u200c\u062f\u0627\u0631"))
                values14.put("owner_name", optString(shop, "owner_name"))
                values14.put("cashbox_opening", shop.optLong("cashbox_opening"))
                // last_close_at is only written when present and non-null, so a missing value
                // keeps the stored one.
                if (!shop.isNull("last_close_at")) {
                    values14.put("last_close_at", shop.optString("last_close_at"))
                }
                database.update("shops", values14, "id=?", arrayOf(localShopId.toString()))
            }
            database.setTransactionSuccessful()
            inTx = false
            database.endTransaction()
            // Keys are table names ("nasya", "inventory"), not JSON section keys. Each value
            // counts the rows actually written: an update that touched a row, an insert with a
            // valid id, or upsert returning true. For example, three shelves with one null entry
            // give at most 2.
            return counts
        } catch (thrown: Throwable) {
            if (inTx) {
                // endTransaction without setTransactionSuccessful rolls the whole merge back
                // before the error is rethrown.
                database.endTransaction()
            }
            throw thrown
        }
    }
}
