package com.raldavia.malyaar.data

import android.content.ContentValues
import com.raldavia.malyaar.util.EnvelopeTransfer
import net.sqlcipher.database.SQLiteOpenHelper

class LocalDb : SQLiteOpenHelper {
    fun todayExpenses(shopId: Long): Long {
        // Uses >= and counts every payment method, unlike the strict, cash-only sums in
        // expectedCashbox.
        val s = startOfTodayKabul()
        return getReadableDatabase().rawQuery("SELECT COALESCE(SUM(amount),0) FROM expenses WHERE shop_id=? AND created_at>=?", arrayOf(shopId.toString(), s)).use { it.moveToFirst(); it.getLong(0) }
    }

    // ---------- Envelopes ----------
    fun seedEnvelopes(shopId: Long) {
        val d = getWritableDatabase()
        // Each call inserts one new zero-balance row per default name; nothing checks for rows
        // already there.
        for (n in ENVELOPE_DEFAULTS) d.insert("envelopes", null, ContentValues().apply {
            put("shop_id", shopId); put("name", n); put("balance", 0)
        })
    }

    fun listEnvelopes(shopId: Long): List<Envelope> {
        val out = mutableListOf<Envelope>()
        // Columns are read by position, so this depends on the table's column order.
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

        getWritableDatabase().update("envelopes", ContentValues().apply { put("balance", balance) }, "id=?", arrayOf(id.toString()))
    }

    // Σ (cashbox→envelope amounts) − Σ (envelope→cashbox amounts) after `since` — the
    // component the cashbox rule subtracts for net envelope funding.
    fun netEnvelopeFunding(shopId: Long, since: String): Long {
        val c = "صندوق"

        // Moves out of the cashbox add and moves into it subtract; rows naming the cashbox on
        // neither side add 0. Strict > leaves out a move stamped exactly at `since`.
        return getReadableDatabase().rawQuery(
            "SELECT COALESCE(SUM(CASE WHEN from_name=? THEN amount WHEN to_name=? THEN -amount ELSE 0 END),0) FROM envelope_moves WHERE shop_id=? AND created_at>?",

            arrayOf(c, c, shopId.toString(), since)

        ).use { it.moveToFirst(); it.getLong(0) }
    }

    /**
     * Move `amount` between the cashbox and a named envelope. Validation is
     * [EnvelopeTransfer]; the move row and the envelope balance commit in ONE transaction,
     * so a failed save never leaves a half-applied state.
     */
    fun transferEnvelope(shopId: Long, envelopeId: Long, amount: Long, fund: Boolean): EnvelopeTransferResult {
        val env = listEnvelopes(shopId).firstOrNull { it.id == envelopeId }
            ?: return EnvelopeTransferResult.Error("این پاکت نیست.")
        // Read before the transaction opens, so validation uses the balance as it stood at that
        // moment.
        val cashbox = expectedCashbox(shopId)
        val error = if (fund)
            EnvelopeTransfer.validateFund(amount, cashbox)
        else
            EnvelopeTransfer.validateWithdraw(amount, env.balance, env.name)
        if (error != null) return EnvelopeTransferResult.Error(error)

        val (fromName, toName) =
            if (fund) "صندوق" to env.name else env.name to "صندوق"
        val newBalance = if (fund) env.balance + amount else env.balance - amount
        // Reported only and never stored; the cashbox is always derived by expectedCashbox, which
        // picks this move up through netEnvelopeFunding. Example: cashbox 1000, envelope 50, fund
        // 300 gives cashbox 700 and envelope 350.
        val newCashbox = if (fund) cashbox - amount else cashbox + amount
        val ref = newRef()

        val d = getWritableDatabase()
        d.beginTransaction()
        try {
            val moveId = d.insert("envelope_moves", null, ContentValues().apply {
                put("shop_id", shopId); put("from_name", fromName); put("to_name", toName)
                put("amount", amount); put("created_at", nowIso()); put("client_ref", ref)
            })
            // Insert returns -1 on failure; returning here skips setTransactionSuccessful, so the
            // finally block rolls the transaction back.
            if (moveId < 0) return EnvelopeTransferResult.Error("ثبت نشد — دوباره بگو.")
            d.update("envelopes", ContentValues().apply { put("balance", newBalance) }, "id=?", arrayOf(envelopeId.toString()))
            d.setTransactionSuccessful()
            return EnvelopeTransferResult.Ok(
                moveId, ref, fromName, toName, newCashbox, newBalance
            )
        } finally {
            // Runs after either return: it commits only when setTransactionSuccessful was reached,
            // otherwise it rolls back.
            d.endTransaction()
        }
    }

    fun listEnvelopeMoves(shopId: Long, limit: Int = 20): List<EnvelopeMove> {
        val out = mutableListOf<EnvelopeMove>()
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
        // An empty createdAt becomes now and a null clientRef gets a fresh ref.
        put("created_at", close.createdAt.ifEmpty { nowIso() }); put("client_ref", close.clientRef ?: newRef())
    })

    fun lastCashboxClose(shopId: Long): CashboxClose? = getReadableDatabase().rawQuery(

        "SELECT * FROM cashbox_closes WHERE shop_id=? ORDER BY id DESC LIMIT 1",

        arrayOf(shopId.toString())

    ).use { c ->
        if (!c.moveToFirst()) return null
        // Positional mapping: column 6 fills the second constructor argument, ahead of columns 1
        // to 5.
        CashboxClose(c.getLong(0), c.getLongOrNull(6), c.getLong(1), c.getLong(2), c.getLong(3), c.getLong(4), c.getString(5) ?: "", c.getStringOrNull(7))
    }

    /**
     * What the drawer SHOULD hold right now: opening + sales + nasya receipts − cash
     * expenses − wholesale payments − net envelope funding, all *since the last close*.
     */
    fun expectedCashbox(shopId: Long): Long {
        val shop = getShop(shopId) ?: return 0L
        // With no close yet, the epoch start makes every row of the shop count.
        val since = shop.lastCloseAt ?: "1970-01-01T00:00:00Z"
        fun sum(sql: String) = getReadableDatabase().rawQuery(sql, arrayOf(shopId.toString(), since))
            .use { c -> if (c.moveToFirst()) c.getLong(0) else 0L }
        val periodSales = sum("SELECT COALESCE(SUM(amount),0) FROM sales WHERE shop_id=? AND created_at>?")
        // Only cash expenses leave the drawer; other methods are ignored here.
        val periodExpenses = sum("SELECT COALESCE(SUM(amount),0) FROM expenses WHERE shop_id=? AND method='cash' AND created_at>?")
        val periodNasya = sum("SELECT COALESCE(SUM(total),0) FROM nasya WHERE shop_id=? AND kind='رسید' AND created_at>?")
        val periodWholesale = sum("SELECT COALESCE(SUM(total),0) FROM wholesale_entries WHERE shop_id=? AND kind='دادم' AND created_at>?")
        // Example: opening 500, sales 2000, receipts 300, cash expenses 400, wholesale 600, net
        // funding 100 gives 1700. It returns 0 for an unknown shop.
        return shop.cashboxOpening + periodSales + periodNasya - periodExpenses - periodWholesale - netEnvelopeFunding(shopId, since)
    }

    // ---------- Reminders ----------
    fun insertReminder(r: Reminder): Long = getWritableDatabase().insert("reminders", null, ContentValues().apply {
        put("shop_id", r.shopId); put("text", r.text); put("due_date", r.dueDate); put("client_ref", r.clientRef ?: newRef())
    })

    fun listReminders(shopId: Long): List<Reminder> {
        val out = mutableListOf<Reminder>()
        // Only open reminders, oldest first.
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

        getWritableDatabase().insert("outbox", null, ContentValues().apply { put("method", method); put("path", path); put("body_json", bodyJson); put("created_at", nowIso()) })
    }

    fun listOutbox(): List<OutboxItem> {
        val out = mutableListOf<OutboxItem>()
        // At most 100 items per call, oldest first, so replay keeps insertion order.
        getReadableDatabase().rawQuery("SELECT * FROM outbox ORDER BY id LIMIT 100", null).use { c ->
            while (c.moveToNext()) out.add(OutboxItem(c.getLong(0), c.getString(1) ?: "", c.getString(2) ?: "", c.getString(3) ?: "", c.getInt(4)))
        }
        return out
    }

    fun deleteOutbox(id: Long) {

        getWritableDatabase().delete("outbox", "id=?", arrayOf(id.toString()))
    }

    fun bumpOutboxTries(id: Long) {

        // Increments in SQL, so no stale read-modify-write from Kotlin.
        getWritableDatabase().execSQL("UPDATE outbox SET tries=tries+1 WHERE id=?", arrayOf<Any>(id))
    }

    fun pendingSyncCount(): Int {

        return getReadableDatabase().rawQuery("SELECT COUNT(*) FROM outbox", null).use { it.moveToFirst(); it.getInt(0) }
    }

    // Closed whitelist — getClientRef() and getServerId() interpolate the name into SQL.
    private val SYNC_TABLES: Set<String>

    // ---------- Sync bookkeeping ----------
    /** Client ref of a local row (null for non-synced tables). */
    fun getClientRef(table: String, localId: Long): String? {
        // This membership check must stay ahead of the string interpolation below.
        if (table !in SYNC_TABLES) return null
        return getReadableDatabase().rawQuery("SELECT client_ref FROM $table WHERE id=?", arrayOf(localId.toString())).use { if (it.moveToFirst()) it.getStringOrNull(0) else null }
    }

    fun getServerId(table: String, localId: Long): Long? {
        if (table !in SYNC_TABLES) return null
        return getReadableDatabase().rawQuery("SELECT server_id FROM $table WHERE id=?", arrayOf(localId.toString())).use { if (it.moveToFirst()) it.getLongOrNull(0) else null }
    }
}
