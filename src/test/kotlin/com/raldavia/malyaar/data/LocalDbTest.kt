/*
 * Tests each table family of LocalDb, one fresh database per test, opened with a fixed 32-byte key
 * and holding one shop inserted at construction. Totals and balances are checked as sums of the
 * entries inserted in that test. Entries stamped longAgo fall outside today's and recent windows.
 * closeDb releases the connection after each test.
 */
package com.raldavia.malyaar.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The table families through LocalDb as AppState makes it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalDbTest {
    private val key = ByteArray(32) { it.toByte() }
    private val db = LocalDb(ApplicationProvider.getApplicationContext()) { key }
    /**
     * insertShop returns the new row's id, and every entry below uses it as shopId.
     */
    private val shop = db.insertShop(Shop(name = "دکان احمد"))
    /**
     * A timestamp far in the past; rows carrying it drop out of today's and 7-day totals.
     */
    private val longAgo = "2020-01-01T00:00:00Z"

    @After fun closeDb() = db.close()

    @Test fun saleMovesTodayTotals() {
        db.insertSale(Sale(shopId = shop, amount = 500, profit = 100))
        db.insertSale(Sale(shopId = shop, amount = 900, profit = 300, createdAt = longAgo))
        // Only the 500/100 sale counts: the 900/300 one dated 2020 is outside both windows. For
        // today the third value is the row count, 1.
        assertEquals(Triple(500L, 100L, 1), db.todayTotals(shop))
        assertEquals(Triple(500L, 100L, 0L), db.rangeTotals(shop, 7))
    }

    @Test fun nasyaMovesCustomerBalance() {
        val customer = db.insertCustomer(Customer(shopId = shop, number = db.nextCustomerNumber(shop), name = "کریم"))
        val lines = listOf(NasyaLine("آرد", 2.0, 600))
        db.insertNasya(NasyaEntry(shopId = shop, customerId = customer, kind = "برد", lines = lines, total = 600))
        db.insertNasya(NasyaEntry(shopId = shop, customerId = customer, kind = "رسید", total = 250))
        // 600 from the برد entry minus 250 from the رسید entry gives 350. The shop-wide amount
        // owed is the same, since there is one customer.
        assertEquals(350L, db.customerBalance(shop, customer))
        assertEquals(350L, db.totalOwedToShop(shop))
        // The nasya lines come back equal to what was stored.
        assertEquals(lines, db.listNasya(shop, customer).last().lines)
    }

    @Test fun wholesaleEntryMovesWholesalerBalance() {
        val w = db.insertWholesaler(Wholesaler(shopId = shop, name = "حاجی"))
        db.insertWholesaleEntry(WholesaleEntry(shopId = shop, wholesalerId = w, kind = "گرفتم", total = 1000))
        db.insertWholesaleEntry(WholesaleEntry(shopId = shop, wholesalerId = w, kind = "دادم", total = 400))
        // 1000 for گرفتم minus 400 for دادم gives 600.
        assertEquals(600L, db.wholesalerBalance(shop, w))
    }

    @Test fun expectedCashboxCountsSinceTheLastClose() {
        // Opening cash is 500, counted from 2024-01-01. The 700 sale from 2020 is before that, and
        // the card expense of 50 is left out. That gives 500 + 2000 + 300 − 400 − 600 = 1800.
        db.updateShopCashbox(shop, 500, "2024-01-01T00:00:00Z")
        db.insertSale(Sale(shopId = shop, amount = 700, createdAt = longAgo))
        db.insertSale(Sale(shopId = shop, amount = 2000))
        db.insertNasya(NasyaEntry(shopId = shop, kind = "رسید", total = 300))
        db.insertExpense(Expense(shopId = shop, amount = 400))
        db.insertExpense(Expense(shopId = shop, amount = 50, method = "card"))
        db.insertWholesaleEntry(WholesaleEntry(shopId = shop, kind = "دادم", total = 600))
        assertEquals(1800L, db.expectedCashbox(shop))
        // The close stores the counted amount, and lastCashboxClose returns it.
        db.insertCashboxClose(CashboxClose(shopId = shop, expected = 1800, counted = 1790, diff = -10))
        assertEquals(1790L, db.lastCashboxClose(shop)?.counted)
    }

    @Test fun envelopeTransferMovesCashIntoAnEnvelope() {
        db.insertSale(Sale(shopId = shop, amount = 1000))
        db.seedEnvelopes(shop)
        val env = db.listEnvelopes(shop).first()
        // Funding moves 300 of the 1000 cash into the envelope: cashbox 700, envelope 300.
        val ok = db.transferEnvelope(shop, env.id, 300, fund = true) as LocalDb.EnvelopeTransferResult.Ok
        assertEquals(700L to 300L, ok.cashboxBalance to ok.envelopeBalance)
        assertEquals(700L, db.expectedCashbox(shop))
        assertEquals(300L, db.listEnvelopes(shop).first().balance)
        // Taking out 301 from an envelope holding 300 is refused. Only the one successful move is
        // logged.
        assertTrue(db.transferEnvelope(shop, env.id, 301, fund = false) is LocalDb.EnvelopeTransferResult.Error)
        assertEquals(1, db.listEnvelopeMoves(shop).size)
    }

    @Test fun remindersHideWhenDone() {
        val a = db.insertReminder(Reminder(shopId = shop, text = "بیمه"))
        val b = db.insertReminder(Reminder(shopId = shop, text = "کرایه", dueDate = "1403-01-01"))
        // The done reminder drops out of listReminders; the other one shows its new due date. Both
        // remain in the including-done list.
        db.markReminderDone(a)
        db.updateReminderDueDate(b, "1403-02-01")
        assertEquals(listOf("1403-02-01"), db.listReminders(shop).map { it.dueDate })
        assertEquals(2, db.listRemindersIncludingDone(shop).size)
    }

    @Test fun outboxKeepsTriesAndCount() {
        db.enqueueOutbox("POST", "/shops/1/sales", "{}")
        db.enqueueOutbox("POST", "/shops/1/sales", "{\"amount\":5}")
        val (first, second) = db.listOutbox()
        db.bumpOutboxTries(first.id)
        db.deleteOutbox(second.id)
        // One row is deleted, so one stays pending, and it has had its tries bumped once.
        assertEquals(1, db.pendingSyncCount())
        assertEquals(1, db.listOutbox().single().tries)
    }

    @Test fun specialBooksByKind() {
        val id = db.insertSpecialBook(SpecialBookEntry(shopId = shop, kind = "امانت", title = "ساعت", status = "باز"))
        db.insertSpecialBook(SpecialBookEntry(shopId = shop, kind = "ترمیم", title = "رادیو"))
        db.updateSpecialBookStatus(id, "تسلیم")
        assertEquals("تسلیم", db.listSpecialBooks(shop, "امانت").single().status)
        db.deleteSpecialBook(id)
        assertTrue(db.listSpecialBooks(shop, "امانت").isEmpty())
        // Deleting the account wipes every book, this one too.
        db.wipeAll()
        // wipeAll also clears the ترمیم entry that was never deleted by itself.
        assertTrue(db.listSpecialBooks(shop, "ترمیم").isEmpty())
    }

    @Test fun ratesKeepOneRowPerCurrency() {
        db.saveRate(Rate("USD", 70.0, 71.0, "2025-01-01", ""))
        db.saveRate(Rate("USD", 72.0, 73.0, "2025-01-02", ""))
        // A second save for USD replaces the first, so one row remains, with buy 72.0.
        assertEquals(listOf(72.0), db.listRates().map { it.buy })
    }

    @Test fun settingsAndFlags() {
        // A missing key returns the default that was passed in.
        assertEquals("x", db.getSetting("lang", "x"))
        db.setSetting("lang", "fa")
        db.setFlag("voice", true)
        assertEquals("fa", db.getSetting("lang"))
        assertTrue(db.getFlag("voice"))
    }

    @Test fun shopSnapshotMergesByServerIds() {
        // The nasya entry refers to customer_id 7, the customer's server id. The merge links it to
        // the local customer, so the balance is 450. The snapshot's shop name replaces the local
        // one.
        val snapshot = JSONObject("""{"data":{
            "customers":[{"id":7,"number":3,"name":"کریم","active":1}],
            "nasya_entries":[{"id":9,"customer_id":7,"kind":"برد","lines_json":"[]","total":450}],
            "shop":{"name":"دکان نو","cashbox_opening":100}}}""")
        // The returned map counts one merged nasya row.
        assertEquals(1, db.mergeShopData(shop, 42, snapshot)["nasya"])
        val customer = db.listCustomers(shop).single()
        assertEquals(450L, db.customerBalance(shop, customer.id))
        assertEquals("دکان نو", db.getShop(shop)?.name)
    }
}
