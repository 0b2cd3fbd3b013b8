/*
 * Tests selling through MainActivity: the quick sale, its receipt and sharing, Home's day totals,
 * the 7- and 30-day reports, syncing a sale made offline, and a restaurant's menu bill. Each test
 * opens a shop of a given kind and waits for Home to draw. It then acts through the screens, the
 * sync layer, the API or the database, and checks the texts on screen, the intents Robolectric
 * recorded and the stored sales. Going offline is done by giving the ConnectivityManager shadow
 * empty capabilities. Going back online restores the saved capabilities and calls onAvailable on
 * each registered callback.
 */
package com.raldavia.malyaar.ui

import android.content.Intent
import android.net.ConnectivityManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.raldavia.malyaar.MainActivity
import com.raldavia.malyaar.TestMalyaarApp
import com.raldavia.malyaar.TestShop
import com.raldavia.malyaar.data.DEFAULT_SHELVES
import com.raldavia.malyaar.data.Sale
import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.util.Jalali
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Selling through the app: quick sale, receipt, Home's totals, reports and the menu bill. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SellingTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val state get() = compose.activity.state

    /**
     * Waits for the app's title so that Home is drawn before the test goes on; returns the local
     * shop id.
     */
    private fun openShop(kind: String = "خوراکه‌فروشی"): Long =
        TestShop.open(state, kind = kind).also { compose.waitUntil(10_000) { shows("مال‌یار") } }

    /**
     * Matches the whole text unless substring is asked for.
     */
    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) { shows(text, substring) }

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /**
     * onNodeWithText fails if no node or more than one node matches, so each tap is on one known
     * node.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    /** Taps a row further down Home. */
    private fun open(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test fun theReceiptOfAnEarlierSaleShowsItsOwnDay() {
        val shopId = openShop()
        // A sale stored directly with a fixed UTC time; its receipt must show that day, converted
        // by Jalali with the weekday, not today.
        val id = state.db.insertSale(Sale(shopId = shopId, amount = 70, createdAt = "2026-03-21T08:00:00Z"))
        compose.runOnIdle { state.navigate(Screen.Receipt(id)) }
        waitFor(Jalali.fromIso("2026-03-21")!!.withWeekday(), substring = true)
    }

    @Test fun quickSaleOfTwoAmountsShowsOnHomeAndInItsReceipt() {
        val shopId = openShop()
        // Opened from the bar's tab, whose back arrow returns to Home below.
        compose.onNode(hasText("فروش") and hasClickAction()).performClick()
        // An empty amount records nothing.
        compose.onNodeWithText("ثبت فروش").assertIsNotEnabled()
        assertTrue(state.db.listSales(shopId).isEmpty())

        field("مبلغ (افغانی)").performTextInput("10")
        // The 10 sale falls on the first default shelf with an estimated profit of 2; the 50 sale
        // below falls on the second shelf with no profit set.
        compose.onNodeWithText("قفسه: ${DEFAULT_SHELVES[0].first}").assertExists()
        compose.onNodeWithText("سود حدوداً: ۲ افغانی").assertExists()
        tap("ثبت فروش")
        waitFor("ثبت شد — ۱۰ افغانی", substring = true)
        field("مبلغ (افغانی)").performTextInput("50")
        compose.onNodeWithText("قفسه: ${DEFAULT_SHELVES[1].first}").assertExists()
        compose.onNodeWithText("سود حدوداً: تعیین نشده").assertExists()
        tap("ثبت فروش")
        waitFor("ثبت شد — ۵۰ افغانی", substring = true)

        // This receipt is for the latest sale, the 50.
        tap("رسیدش را ببین / چاپ کن")
        compose.onNodeWithText("فروش: ۵۰ افغانی").assertExists()
        compose.onNodeWithText(Jalali.today().withWeekday(), substring = true).assertExists()
        // The label has a zero-width non-joiner in it, which an exact match must include.
        tap("هم\u200cرسانی متن رسید")
        // Sharing opens a chooser; the real send intent, with the receipt text, is inside its
        // EXTRA_INTENT.
        val shared = shadowOf(compose.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("فروش: ۵۰ افغانی"))
        tap("چاپ رسید")

        // Two backs: from the receipt to the quick sale, then to Home.
        compose.onNodeWithContentDescription("برگشت").performClick()
        compose.onNodeWithContentDescription("برگشت").performClick()
        // Home shows a profit of 2 and sales of 10 + 50 = 60.
        waitFor("سود امروز: ۲ افغانی")
        assertTrue(shows("۶۰ افغانی"))
        assertEquals(2, state.db.listSales(shopId).size)

        // Once the trial is over the shop is read-only: no sale can be recorded.
        val now = System.currentTimeMillis()
        // 8 days on the server's clock ends the 7-day trial.
        TestMalyaarApp.server!!.clock = { now + 8 * 86_400_000L }
        state.refreshSubscription()
        compose.waitUntil(10_000) { state.readOnly }
        open("فروش سریع")
        field("مبلغ (افغانی)").performTextInput("10")
        compose.onNodeWithText("ثبت فروش").assertIsNotEnabled()
    }

    @Test fun sevenDayReportSumsWhatWasSoldAndSpeaksIt() {
        val shopId = openShop()
        // Offline the report is the local one.
        val cm = compose.activity.getSystemService(ConnectivityManager::class.java)!!
        // Empty capabilities mean no network, so the report is built from local records.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        state.sync.recordSaleOffline(shopId, state.serverShopId, 10, "", "دانه", "")
        state.sync.recordSaleOffline(shopId, state.serverShopId, 50, "", "دانه", "")
        state.sync.recordExpenseOffline(shopId, state.serverShopId, 5, "کرایه")
        // An ISO time in UTC ten days back, outside the 7-day window and inside the 30-day one.
        val tenDaysAgo = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(System.currentTimeMillis() - 10 * 86_400_000L))
        state.db.insertSale(Sale(shopId = shopId, amount = 1000, createdAt = tenDaysAgo))

        open("گزارش‌ها")
        // 10 + 50 = 60; the 1,000 sale is left out.
        waitFor("فروش: ۶۰ افغانی")
        waitFor("مصرف: ۵ افغانی")
        waitFor("سود حدوداً: ۲ افغانی")
        var spoken = ""
        // The spoken reply is caught here instead of being read out.
        state.brain.onReply = { spoken = it }
        tap("با صدا بگو")
        // The spoken text is the failure message, so a failing run shows what was said.
        assertTrue(spoken, spoken.contains("۷ روز") && spoken.contains("۶۰ افغانی فروختی") && spoken.contains("سودت حدوداً ۲ است"))
        tap("۳۰ روز")
        // Over 30 days: 60 + 1,000 = 1,060.
        waitFor("فروش: ۱٬۰۶۰ افغانی")
    }

    @Test fun sevenDayReportOnlineIncludesTheQuickSaleJustMade() {
        openShop()
        // Another phone of the shop sold 250: only the server's report has it.
        state.api.createSale(state.serverShopId!!, 250, "", null)
        open("فروش سریع")
        field("مبلغ (افغانی)").performTextInput("10")
        tap("ثبت فروش")
        waitFor("ثبت شد — ۱۰ افغانی", substring = true)
        compose.onNodeWithContentDescription("برگشت").performClick()
        open("گزارش‌ها")
        // 250 + 10 = 260: the online report is the server's and already holds the quick sale just
        // made.
        waitFor("فروش: ۲۶۰ افغانی")
    }

    @Test fun quickSaleMadeOfflineReachesTheServerWhenTheNetworkIsBack() {
        openShop()
        val cm = compose.activity.getSystemService(ConnectivityManager::class.java)!!
        // Saved so that the connection can be restored later.
        val online = cm.getNetworkCapabilities(cm.activeNetwork)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        open("فروش سریع")
        field("مبلغ (افغانی)").performTextInput("10")
        tap("ثبت فروش")
        waitFor("ثبت شد — ۱۰ افغانی", substring = true)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, online)
        // The app is told the network is back by calling onAvailable on every registered callback.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        // Polls the server's 7-day report until the offline sale of 10 has arrived.
        compose.waitUntil(10_000) { (state.api.getReports(state.serverShopId!!, "7d") as ApiResult.Ok).value.sales == 10L }
    }

    @Test fun menuBillOfTwoItemsBecomesOneSale() {
        val shopId = openShop(kind = "رستورانت و فست‌فود")
        open("منوی غذا و بیل")
        for ((name, price) in listOf("قابلی" to "120", "چای" to "20")) {
            field("نام غذا / نوشیدنی").performTextInput(name)
            field("قیمت (افغانی)").performTextInput(price)
            tap("به منو اضافه کن")
            waitFor(name)
        }
        // The bill's card takes room above the list once it has a line: the lower item first.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("+").fetchSemanticsNodes().size == 2 }
        // The second item's + first, then the first item's, following the comment above.
        compose.onAllNodesWithText("+")[1].performClick()
        compose.onAllNodesWithText("+")[0].performClick()
        // 120 + 20 = 140.
        compose.onNodeWithText("جمع بیل: ۱۴۰ افغانی").assertExists()
        tap("ثبت بیل")
        waitFor("بیل ثبت شد — ۱۴۰ افغانی.")
        val sale = state.db.listSales(shopId).single()
        assertEquals(140L, sale.amount)
        // The bill becomes one sale whose note lists each item with its count.
        assertEquals("بیل: قابلی ×1، چای ×1", sale.note)
    }
}
