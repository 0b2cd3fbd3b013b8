/*
 * Drives inventory, the expiry alert and the cashbox through MainActivity on a phone-sized screen.
 * open creates a shop of the given kind and navigates to the screen under test. field and click
 * act on the nth node with an exact text after scrolling to it, and field clears a value before
 * typing. The cashbox tests follow the expected cash by hand: opening cash plus sales, less
 * expenses and envelope fills, plus withdrawals back into the box. A close must wait for the
 * password gate while the session is locked, and after a sync the server's close must match the
 * app's.
 */
package com.raldavia.malyaar.ui

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.raldavia.malyaar.MainActivity
import com.raldavia.malyaar.TestShop
import com.raldavia.malyaar.net.ApiResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalDate

/** Inventory, the expiry alert and the cashbox, driven through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StockAndCashTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Read through the current activity on each use.
     */
    private val state get() = compose.activity.state

    /**
     * Navigates without waiting for idle; the next finder call synchronises with the UI.
     */
    private fun open(screen: Screen, kind: String = "خوراکه‌فروشی"): Long {
        val id = TestShop.open(state, kind = kind)
        compose.runOnUiThread { state.navigate(screen) }
        return id
    }

    private fun field(label: String, text: String, index: Int = 0) =
        compose.onAllNodesWithText(label)[index].performScrollTo().run { performTextClearance(); performTextInput(text) }

    private fun click(text: String, index: Int = 0): SemanticsNodeInteraction =
        compose.onAllNodesWithText(text)[index].also { it.performScrollTo().performClick() }

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun inventoryCountsAndWarnsThenTheExpiringItemIsWrittenOff() {
        val shopId = open(Screen.Inventory, kind = "دواخانه")
        field("نام جنس", "شربت")
        field("چقدر داری؟", "3")
        field("حد کم‌بود (اختیاری)", "5")
        // Three days from today, typed as an ISO date (yyyy-MM-dd) from LocalDate.toString.
        field("تاریخ انقضا (اختیاری — مثلاً ۱۴۰۴-۱۰-۱۵)", LocalDate.now().plusDays(3).toString())
        field("قیمت فروش (اختیاری)", "120")
        click("اضافه کن")
        waitFor("شربت — ")
        field("نام جنس", "پاراستامول")
        field("چقدر داری؟", "40")
        field("حد کم‌بود (اختیاری)", "10")
        click("اضافه کن")
        waitFor("پاراستامول — ۴۰")
        compose.onNodeWithText("انقضا: ", substring = true).assertExists()

        // Counting 8 of the 40 on record gives the 32 short that the message reports.
        click("پاراستامول — ۴۰.۰ دانه")
        field("چقدر شمردی؟ (دانه)", "8")
        click("ثبت شمارش")
        waitFor("۳۲ دانه کم است. کمبود ثبت شد.")
        compose.onNodeWithText("کم است:").assertExists()
        // Both items are under their limits: syrup at 3 against 5, and paracetamol at 8 against 10
        // after the count.
        compose.onNodeWithText("شربت — فقط ۳.۰ دانه مانده").assertExists()
        compose.onNodeWithText("پاراستامول — فقط ۸.۰ دانه مانده").assertExists()
        compose.onNodeWithText("شربت — ۳ روز مانده").assertExists()

        compose.runOnUiThread { state.navigate(Screen.ExpiryAlert) }
        // This line's numbers use Latin digits, unlike the Persian digits elsewhere.
        compose.onNodeWithText("باقی: 3 دانه  •  3 روز تا انقضا", substring = true).assertExists()
        // Writing off removes the item from the inventory entirely, as the database check below
        // shows.
        click("ضایع شد")
        waitFor("هیچ جنسی نزدیک به انقضا نیست.")
        assertEquals(listOf("پاراستامول"), state.db.listInventory(shopId).map { it.name })
    }

    @Test fun cashboxExpectsOpeningPlusSalesLessExpensesAndFillsAndClosesBehindTheGate() {
        val shopId = open(Screen.Cashbox)
        compose.runOnUiThread {
            // Sets an opening cash of 1000 at a fixed past time and records a sale of 1500.
            // Leaving and reopening the screen shows the expected 2,500.
            state.db.updateShopCashbox(shopId, 1000, "2000-01-01T00:00:00Z")
            state.sync.recordSaleOffline(shopId, state.serverShopId, 1500, "", "دانه", "برنج")
            state.back(); state.navigate(Screen.Cashbox)
        }
        compose.onNodeWithText("۲٬۵۰۰ افغانی").assertExists()

        field("مبلغ (افغانی)", "300")
        field("دسته", "کرایه")
        click("ثبت مصرف")
        waitFor("۳۰۰ افغانی — کرایه")
        // The expected cash follows the expense at once.
        compose.onNodeWithText("۲٬۲۰۰ افغانی").assertExists()

        // A fill above the cash in the box is refused; one within it moves the money.
        click("واریز")
        field("مبلغ (افغانی)", "5000")
        click("به پاکت بفرست")
        // 5000 is more than the 2,200 in the box, so the fill is refused.
        waitFor("در صندوق فقط 2200 افغانی هست.")
        field("مبلغ (افغانی)", "200")
        click("به پاکت بفرست")
        waitFor("۲۰۰ افغانی از صندوق به")
        // The 200 fill leaves 2,000, and the database agrees.
        compose.onNodeWithText("۲٬۰۰۰ افغانی").assertExists()
        assertEquals(2000L, state.db.expectedCashbox(shopId))
        // Index 1 is the second fill button. The 100 fill makes 1,900, and withdrawing 50 makes
        // 1,950.
        click("واریز", 1); field("مبلغ (افغانی)", "100"); click("به پاکت بفرست"); waitFor("۱۰۰ افغانی از صندوق به")
        click("برداشت"); field("مبلغ (افغانی)", "50"); click("به صندوق برگردان"); waitFor("۵۰ افغانی از «")
        // Cancel closes the transfer card and moves nothing.
        click("واریز"); click("انصراف")
        compose.onNodeWithText("به پاکت بفرست").assertDoesNotExist()

        // Closing waits for the password gate while the session is locked.
        compose.runOnUiThread { state.lockNow() }
        field("تو چقدر شمردی؟ (افغانی)", "1900")
        click("صندوق را ببند")
        compose.waitForIdle()
        // With the session locked, closing raises the gate and saves nothing until the gate
        // succeeds.
        assertTrue(state.showAuthGate)
        assertNull(state.db.lastCashboxClose(shopId))
        compose.runOnUiThread { state.onAuthGateSuccess() }
        waitFor("صندوق بسته شد — ۵۰ افغانی کم است؛ ثبت شد.")
        val close = state.db.lastCashboxClose(shopId)!!
        // Expected 1,950, counted 1,900, and diff = counted − expected = −50.
        assertEquals(listOf(1950L, 1900L, -50L), listOf(close.expected, close.counted, close.diff))
        compose.onNodeWithText("مورد انتظار ۱٬۹۵۰، شمرده ۱٬۹۰۰", substring = true).assertExists()
    }

    @Test fun theServersCashboxCloseAfterAnEnvelopeFillMatchesTheApps() {
        val shopId = open(Screen.Cashbox)
        compose.runOnUiThread {
            // No opening cash is set here, so the sale of 1500 alone starts the expected cash.
            state.sync.recordSaleOffline(shopId, state.serverShopId, 1500, "", "دانه", "برنج")
            state.back(); state.navigate(Screen.Cashbox)
        }
        click("واریز")
        field("مبلغ (افغانی)", "200")
        click("به پاکت بفرست")
        waitFor("۲۰۰ افغانی از صندوق به")
        field("تو چقدر شمردی؟ (افغانی)", "1200")
        click("صندوق را ببند")
        waitFor("صندوق بسته شد")
        val close = state.db.lastCashboxClose(shopId)!!
        runBlocking { state.sync.syncAll() }
        val server = (state.api.downloadShop(state.serverShopId) as ApiResult.Ok).value
            .getJSONObject("data").getJSONArray("cashbox_closes").getJSONObject(0)
        // 1,500 − 200 fill = 1,300 expected; counted 1,200 gives −100.
        assertEquals(listOf(1300L, -100L), listOf(close.expected, close.diff))
        // The server's first close must carry the same expected cash and difference as the app's.
        assertEquals(listOf(close.expected, close.diff), listOf(server.getLong("expected"), server.getLong("diff")))
    }
}
