package com.raldavia.malyaar.data

import android.content.ContentValues
import android.content.Context
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject

class LocalDb(context: Context) : SQLiteOpenHelper(
    context,
    DbKeyManager.encryptedDatabasePath(context, DbKeyManager.LOCAL_DB_NAME),
    DbKeyManager.openFactory(context),
    2,
) {

    companion object {
        private fun arrOrEmpty(obj: JSONObject, key: String): JSONArray = obj.optJSONArray(key) ?: JSONArray()

        /**
         * isNull is true both for a missing key and for JSON null, and either gives null here.
         */
        private fun optLongOrNull(obj: JSONObject, key: String): Long? =
            if (obj.isNull(key)) null else obj.optLong(key)

        private fun optDoubleOrNull(obj: JSONObject, key: String): Double? =
            if (obj.isNull(key)) null else obj.optDouble(key)

        /**
         * Android's optString returns the text "null" for a JSON null, so nulls are mapped to the
         * default first.
         */
        private fun optStringOrDefault(obj: JSONObject, key: String, default: String = ""): String =
            if (obj.isNull(key)) default else obj.optString(key, default)

        private fun putLongOrNull(values: ContentValues, key: String, v: Long?) {
            if (v == null) values.putNull(key) else values.put(key, v)
        }

        private fun putDoubleOrNull(values: ContentValues, key: String, v: Double?) {
            if (v == null) values.putNull(key) else values.put(key, v)
        }

        private fun localIdByServerId(db: SQLiteDatabase, shopId: Long, table: String, serverId: Long): Long? =
            db.rawQuery(
                "SELECT id FROM $table WHERE shop_id=? AND server_id=?",
                arrayOf(shopId.toString(), serverId.toString()),
            ).use { c -> if (c.moveToFirst()) c.getLong(0) else null }

        /**
         * Keyed by server_id with the local id as value. If two rows share a server_id, the one
         * read last wins.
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

        private fun upsert(
            db: SQLiteDatabase,
            helper: LocalDb,
            shopId: Long,
            table: String,
            serverId: Long,
            values: ContentValues,
            clientRef: String? = null,
        ): Boolean {
            // Matches on (shop_id, server_id). The update path leaves server_id, client_ref and
            // synced as stored, so a row keeps its existing client_ref.
            val existing = localIdByServerId(db, shopId, table, serverId)
            if (existing != null) {
                return db.update(table, values, "id=?", arrayOf(existing.toString())) > 0
            }
            values.put("server_id", serverId)
            values.put("client_ref", clientRef ?: helper.newRef())
            // New rows of these tables are stored as already synced.
            if (table in setOf("sales", "nasya", "expenses", "wholesale_entries")) {
                values.put("synced", 1)
            }
            // insert returns -1 on failure, which yields false.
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
            // A missing key means the list was not sent, so nothing is deleted. A present but
            // empty array deletes every server-backed row of this shop.
            if (!obj.has(key)) return
            // Ids are collected and the cursor closed before any delete runs, so rows are never
            // removed under an open cursor.
            val localIdsToDelete = dbh.rawQuery(
                "SELECT id, server_id FROM $table WHERE shop_id=? AND server_id IS NOT NULL",
                arrayOf(shopId.toString()),
            ).use { c ->
                buildList {
                    while (c.moveToNext()) {
                        if (c.getLong(1) !in keepServerIds) add(c.getLong(0))
                    }
                }
            }
            for (id in localIdsToDelete) dbh.delete(table, "id=?", arrayOf(id.toString()))
        }
    }

    private fun android.database.Cursor.getLongOrNull(index: Int): Long? =
        if (isNull(index)) null else getLong(index)

    private fun android.database.Cursor.getDoubleOrNull(index: Int): Double? =
        if (isNull(index)) null else getDouble(index)

    private fun android.database.Cursor.getStringOrNull(index: Int): String? =
        if (isNull(index)) null else getString(index)

    data class EnvelopeRow(val id: Long, val name: String, val balance: Long)

    sealed class EnvelopeTransferResult {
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
