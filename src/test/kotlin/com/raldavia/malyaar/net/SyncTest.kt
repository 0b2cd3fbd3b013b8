package com.raldavia.malyaar.net

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.raldavia.malyaar.data.Customer
import com.raldavia.malyaar.data.LocalDb
import com.raldavia.malyaar.data.NasyaLine
import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.server.MalyaarServer
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Offline records, the outbox flush and the shop download, through SyncManager against the local server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SyncTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = MalyaarServer.startLocal()
    private var token: String? = null
    private val api = MalyaarApi { token }
    private val db = LocalDb(context) { ByteArray(32) { 7 } }
    private val sync = SyncManager(context, db, api)
    private val serverShop: Long
    private val shop: Long

    init {
        api.otpRequest("0700111222", "dokan@gmail.com")
        token = (api.otpVerify("0700111222", "dokan@gmail.com", server.mailbox.last().second, "dev-1", "Phone") as ApiResult.Ok).value.token
        serverShop = (api.createShop("دکان کریم", "دکان", "حساب‌دار", "کریم") as ApiResult.Ok).value
        shop = db.insertShop(Shop(serverId = serverShop, name = "دکان کریم"))
        db.seedShelves(shop)
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // The phone's seeded shelves go up first, as on the first online start.
        runBlocking { sync.migrateUnsyncedToOutbox(shop, serverShop); sync.syncAll() }
    }

    @After fun close() { db.close(); server.stop() }

    @Test fun offlineSaleCustomerAndNasyaAreStampedWithServerIds() = runBlocking {
        val sale = sync.recordSaleOffline(shop, serverShop, 10, "", "", "")
        val customer = sync.recordCustomerOffline(shop, serverShop, "احمد")
        val nasya = sync.recordNasyaOffline(shop, serverShop, customer, "برد", listOf(NasyaLine("آرد", 2.0, 600)), 600, 600)
        assertEquals(3, db.pendingSyncCount())
        assertEquals(3, sync.syncAll())
        assertEquals(0, db.pendingSyncCount())
        // The server priced the sale on its own copy of the 1–20 shelf (20%).
        assertEquals(2L, db.listSales(shop).single { it.id == sale }.profit)
        assertNotNull(db.getServerId("sales", sale))
        assertEquals(1, db.listCustomers(shop).single().number)
        assertEquals(600L, db.listNasyaAll(shop).single { it.id == nasya }.balanceAfter)
    }

    @Test fun downloadMergesOtherDevicesRowsAndPrunesStaleOnes() = runBlocking {
        val customer = sync.recordCustomerOffline(shop, serverShop, "احمد")
        sync.recordNasyaOffline(shop, serverShop, customer, "اصلاح-برد", listOf(NasyaLine("روغن", 1.0, 300)), 300, 300)
        // Another phone of the same shop added a customer; a row the server no longer has is stale.
        api.syncBatch(serverShop, JSONArray().put(JSONObject().put("table", "customers").put("op", "create")
            .put("client_ref", "other-phone-1").put("data", JSONObject().put("name", "نادر"))))
        val stale = db.insertCustomer(Customer(shopId = shop, number = 9, name = "کهنه"))
        db.stampServerId("customers", stale, 99_999)
        val counts = (sync.downloadShopData(shop, serverShop) as ApiResult.Ok).value
        assertEquals(2, counts["customers"])
        assertEquals(setOf("احمد", "نادر"), db.listCustomers(shop).map { it.name }.toSet())
        // The server's default shelves are the phone's own, not a second set.
        assertEquals(7, db.listShelves(shop).size)
        // The correction keeps the kind and lines the phone stores, so the balance is unchanged.
        val entry = db.listNasya(shop, customer).single()
        assertEquals("اصلاح-برد", entry.kind)
        assertEquals(listOf(NasyaLine("روغن", 1.0, 300)), entry.lines)
        assertEquals(300L, db.customerBalance(shop, customer))
    }

    @Test fun paymentRequiredStopsTheFlushAndKeepsTheRecords() = runBlocking {
        // Eight days on, the seven-day trial of a new shop is over.
        val later = System.currentTimeMillis() + 8 * 86_400_000L
        server.clock = { later }
        val sale = sync.recordSaleOffline(shop, serverShop, 50, "", "", "")
        assertEquals(0, sync.syncAll())
        assertEquals(0, db.listOutbox().single().tries)
        assertNull(db.getServerId("sales", sale))
        assertEquals(false, (api.subscriptionStatus() as ApiResult.Ok).value.active)
    }
}
