/*
 * Drives the special books, an order book and a currency desk, through MainActivity on a
 * phone-sized screen. openBook creates a shop of the kind that has the book, opens the book's
 * section from Home and waits for its submit button. It returns the shop id so the database can be
 * checked directly. type appends to a field matched by its exact label, waitFor waits for a
 * substring, and exactly waits for an exact number of exact-text nodes. The tests follow status
 * changes and deletions with exactly.
 */
package com.raldavia.malyaar.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import com.raldavia.malyaar.MainActivity
import com.raldavia.malyaar.TestMalyaarApp
import com.raldavia.malyaar.TestShop
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The special books through the app: a shop of the kind that has the book, its section on Home. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SpecialBooksTest {
    /**
     * Launches MainActivity for each test; the state is reached through compose.activity.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The kind decides which special book's section appears on Home.
     */
    private fun openBook(kind: String, section: String): Long {
        val shopId = TestShop.open(compose.activity.state, kind = kind)
        // The section appears only once the shop has opened, so wait for it before scrolling and
        // clicking.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(section).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(section).performScrollTo().performClick()
        // The submit button marks the book screen as loaded.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("ثبت کن").fetchSemanticsNodes().isNotEmpty() }
        return shopId
    }

    private fun type(label: String, text: String) =
        compose.onNode(hasText(label) and hasSetTextAction()).performTextInput(text)

    private fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Exact text and an exact count; a count of 0 waits for the text to disappear.
     */
    private fun exactly(text: String, count: Int) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().size == count }

    @Test fun ordersAreAddedMovedThroughTheirStatusesAndDeleted() {
        val shopId = openBook("خیاطی", "سفارش‌ها")
        // An empty title is refused whatever else is typed.
        type("پیش‌پرداخت (افغانی)", "500")
        // An advance alone does not enable the submit button.
        compose.onNodeWithText("ثبت کن").assertIsNotEnabled()
        type("نام مشتری", "احمد")
        type("سفارش (جنس / کار)", "پیراهن")
        compose.onNodeWithText("ثبت کن").assertIsEnabled().performClick()
        // The new entry shows the order and its advance.
        waitFor("پیراهن — ۵۰۰ افغانی")
        // Only the customer name is typed this time. The summary below still totals an advance of
        // 500 across two open orders.
        type("نام مشتری", "محمود")
        compose.onNodeWithText("ثبت کن").performClick()
        waitFor("پیش‌پرداخت گرفته‌شده: ۵۰۰ افغانی — ۲ سفارش باز است")

        // The newest entry is listed first, so Ahmad's status button is the second.
        exactly("در انتظار", 2)
        compose.onAllNodesWithText("در انتظار")[1].performClick()
        // Each click moves Ahmad's order one status on, from waiting to in work, ready and then
        // delivered. A count of 1 after each click shows that only one row changed.
        exactly("در حال کار", 1)
        compose.onNodeWithText("در حال کار").performClick()
        exactly("آماده", 1)
        compose.onNodeWithText("آماده").performClick()
        exactly("تحویل شد", 1)
        // A delivered order no longer counts as open.
        waitFor("۱ سفارش باز است")

        // Mahmoud's row is first; the list may have scrolled down while Ahmad's status changed.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        // After scrolling to the top, the first delete button belongs to Mahmoud's row.
        compose.onAllNodesWithText("حذف")[0].performClick()
        exactly("محمود", 0)
        // single() fails unless exactly one order is left.
        val left = compose.activity.state.db.listSpecialBooks(shopId, "orders").single()
        assertEquals(listOf("احمد", "پیراهن", 500L, "تحویل شد"), listOf(left.title, left.f1, left.amount, left.status))

        // Once the plan has run out the book is read-only: no entry, status change or delete.
        TestMalyaarApp.server!!.setPlanForTest("0700123456", "simple", System.currentTimeMillis() - 60_000)
        compose.runOnUiThread { compose.activity.state.refreshSubscription() }
        waitFor("اشتراک تمام شده — فقط دیدن آزاد است.")
        type("نام مشتری", "نادر")
        compose.onNodeWithText("ثبت کن").assertIsNotEnabled()
        // onNodeWithText needs exactly one match, which holds because only one order is left.
        compose.onNodeWithText("تحویل شد").assertIsNotEnabled()
        compose.onNodeWithText("حذف").assertIsNotEnabled()
    }

    @Test fun theCurrencyDeskSumsBuysAndSells() {
        openBook("صرافی و حواله‌داری", "دفتر ارزی")
        type("ارز (مثلاً دالر)", "دالر")
        type("مقدار ارز (مثلاً ۱۰۰)", "100")
        type("مبلغ به افغانی", "7000")
        compose.onNodeWithText("ثبت کن").performClick()
        // Buying 100 dollars for 7000 afghani totals the buys at 7,000, with sells still at 0.
        waitFor("خریدها: ۷٬۰۰۰ افغانی — فروش‌ها: ۰ افغانی")
        // Switches the entry type to sell before the second entry.
        compose.onNodeWithText("○ فروش").performClick()
        type("ارز (مثلاً دالر)", "دالر")
        // The currency amount is not typed again; the sells total becomes 3,600 while buys stay at
        // 7,000.
        type("مبلغ به افغانی", "3600")
        compose.onNodeWithText("ثبت کن").performClick()
        waitFor("خریدها: ۷٬۰۰۰ افغانی — فروش‌ها: ۳٬۶۰۰ افغانی")
    }
}
