/*
 * Exercises the NasyaList customer screens, the reminders and the wholesalers through
 * MainActivity, with a shop signed up on the local server before each test. The shop's local id
 * from @Before is passed to the db and sync calls that check what the screens stored. Fields and
 * buttons are found by their label text. Each step types or taps, then waits for the status text
 * that carries the expected amount in Persian digits. Amounts are worked through: items add up to
 * a debt, payments lower it, and an amount over the debt is refused with a message that names the
 * debt.
 */
package com.raldavia.malyaar.ui

import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.raldavia.malyaar.MainActivity
import com.raldavia.malyaar.TestMalyaarApp
import com.raldavia.malyaar.TestShop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Customers and credit, reminders and wholesalers, through MainActivity with a shop signed up on the local server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class NasyaScreensTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val state get() = compose.activity.state
    private var shop = 0L

    @Before fun openShop() {
        shop = TestShop.open(state)
    }

    private fun open(screen: Screen) {
        compose.runOnUiThread { state.navigate(screen) }
        compose.waitForIdle()
    }

    /**
     * Only editable nodes match, so a button with the same words is never typed into.
     */
    private fun field(label: String): SemanticsNodeInteraction = compose.onNode(hasSetTextAction() and hasText(label))
    /**
     * Editable nodes are left out, so a field whose label has the same words is never tapped.
     */
    private fun button(text: String): SemanticsNodeInteraction = compose.onNode(hasClickAction() and hasText(text) and !hasSetTextAction())
    /**
     * Clearing first makes the typed text replace what is in the field rather than add to it.
     */
    private fun type(label: String, text: String) = field(label).run { performTextClearance(); performTextInput(text) }
    /** Scrolls down a detail screen to the field, taps it and types; or to the button and taps it. */
    private fun typeBelow(label: String, text: String) = field(label).performScrollTo().assertIsDisplayed().performClick().run { performTextClearance(); performTextInput(text) }
    /**
     * Scrolling first, then asserting the node is shown, makes a node that is still off screen
     * fail here instead of taking a tap that does nothing.
     */
    private fun tapBelow(text: String) = button(text).performScrollTo().assertIsDisplayed().performClick()
    private fun await(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Only a clickable node whose whole text matches counts, so a name still sitting in the field
     * just typed does not end the wait; only the new list entry does.
     */
    private fun awaitButton(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasClickAction() and hasText(text) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun customersCreditPaymentAndForgiveness() {
        open(Screen.NasyaList)
        // New customers get running numbers in the order they are added.
        type("نام مشتری جدید", "احمد"); button("مشتری جدید").performClick(); await("نفر ۱. احمد")
        type("نام مشتری جدید", "محمود"); button("مشتری جدید").performClick(); await("نفر ۲. محمود")
        // The name with spaces around it is refused as the existing customer 1, so names are
        // compared without surrounding spaces; the count stays 2.
        type("نام مشتری جدید", " احمد "); button("مشتری جدید").performClick()
        await("احمد از پیش هست، نفر ۱ام")
        assertEquals(2, state.db.listCustomers(shop).size)
        // The number matches in Persian digits too; 300 ms of quiet lets the search through.
        type("جست‌وجو", "۲"); compose.mainClock.advanceTimeBy(400)
        compose.onNodeWithText("نفر ۲. محمود").performClick()

        // 600 for 2 units, plus 400 for the next line, makes the new debt 1,000.
        typeBelow("نام شيء / خدمت", "آرد"); typeBelow("چقدر", "2"); typeBelow("قیمت کل (افغانی)", "600"); tapBelow("افزودن")
        // The quantity is not typed for this line, and the last check below shows it stored as
        // 1.0.
        typeBelow("نام شيء / خدمت", "روغن"); typeBelow("قیمت کل (افغانی)", "400"); tapBelow("افزودن")
        await("بدهکار تازه: ۱٬۰۰۰ افغانی")
        tapBelow("ثبت نسیه"); await("باقی بدهکار است: ۱٬۰۰۰ افغانی")
        // 1,000 − 300 leaves 700.
        typeBelow("چقدر پرداخت کرد؟ (افغانی)", "300"); tapBelow("وصول نقدی"); await("باقی بدهکار است: ۷۰۰ افغانی")
        // 800 is more than the 700 owed, so it is refused with a message naming 700.
        typeBelow("چقدر می‌بخشی؟ (افغانی)", "800"); tapBelow("بخشیده")
        await("بیشتر از بدهی است — بدهی ۷۰۰ افغانی است.")
        typeBelow("چقدر می‌بخشی؟ (افغانی)", "700"); tapBelow("بخشیده"); await("تسویه است")
        await("بخشیده‌شده: ۷۰۰ افغانی")
        compose.onNodeWithText("بخشیده ۷۰۰ افغانی").performScrollTo()
        val mahmood = state.db.findCustomerByName(shop, "محمود")!!.id
        // The entries come back newest first; last() is the first credit entry, the one holding
        // both lines.
        assertEquals(listOf("بخشیده", "رسید", "برد"), state.db.listNasya(shop, mahmood).map { it.kind })
        assertEquals(listOf(2.0, 1.0), state.db.listNasya(shop, mahmood).last().lines.map { it.qty })

        // Back on the list, the total still owed by all customers is 0.
        compose.runOnUiThread { state.back() }
        await("باقی نسیه: ۰ افغانی")
    }

    @Test fun reminderCreatedSnoozedAndDoneAndADebtorGetsAPoliteSms() {
        // The customer and a 250 debt are recorded straight through sync, not through the screens,
        // so the reminders screen has a debtor with a phone number.
        val ali = state.sync.recordCustomerOffline(shop, state.serverShopId, "علی", "0700111222")
        state.sync.recordNasyaOffline(shop, state.serverShopId, ali, "برد", emptyList(), 250, 250)
        open(Screen.Reminders)
        button("پیام ادب‌آمیز بساز").performClick()
        // The SMS is sent as an ACTION_SENDTO intent, which Robolectric records instead of
        // opening.
        val sms = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertEquals("smsto:0700111222", sms.dataString)
        // The message holds the debt amount in Persian digits.
        assertTrue(sms.getStringExtra("sms_body")!!.contains("۲۵۰"))

        type("یادآوری تازه", "پول برق"); button("یادآوری بساز").performClick(); await("یادآوری ساخته شد.")
        // Snoozing moves the due day to tomorrow.
        button("الحاقی گذاشته شد").performClick(); await("سررسید: فردا")
        button("پرداخت شد").performClick()
        // Marking it paid removes the reminder from the screen and from the database.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("پول برق")).fetchSemanticsNodes().isEmpty() }
        assertEquals(emptyList<Any>(), state.db.listReminders(shop))
    }

    @Test fun wholesalersGoodsOnCreditAndPayments() {
        open(Screen.Wholesalers)
        // Disabled while the name is empty.
        button("عمده‌فروش تازه").assertIsNotEnabled()
        type("نام عمده‌فروش (مثلاً حاجی رحیم)", "حاجی رحیم"); type("جا (مثلاً مندوی — اختیاری)", "مندوی")
        button("عمده‌فروش تازه").performClick(); awaitButton("حاجی رحیم")
        type("نام عمده‌فروش (مثلاً حاجی رحیم)", "حاجی کریم"); button("عمده‌فروش تازه").performClick(); awaitButton("حاجی کریم")
        // A second wholesaler with an existing name is refused; the count stays 2.
        type("نام عمده‌فروش (مثلاً حاجی رحیم)", "حاجی رحیم"); button("عمده‌فروش تازه").performClick()
        await("عمده‌فروشی با این نام ثبت داری.")
        assertEquals(2, state.db.listWholesalers(shop).size)

        button("حاجی رحیم").performClick()
        typeBelow("جنس", "برنج"); typeBelow("چقدر", "2"); typeBelow("قیمت کل (افغانی)", "5000")
        tapBelow("این خط را اضافه کن")
        tapBelow("جنس رسید — قرض افزوده شد"); await("باقی بدهکار هستی: ۵٬۰۰۰ افغانی")
        // 6,000 is more than the 5,000 owed, so it is refused.
        typeBelow("رقم پول (افغانی)", "6000"); tapBelow("پول داده شد")
        await("بیشتر از بدهی است — بدهی ۵٬۰۰۰ افغانی است.")
        // 5,000 − 2,000 leaves 3,000.
        typeBelow("رقم پول (افغانی)", "2000"); tapBelow("پول داده شد"); await("باقی بدهکار هستی: ۳٬۰۰۰ افغانی")
        compose.onNodeWithText("پرداخت: ۲٬۰۰۰ افغانی", substring = true).performScrollTo()

        // The list shows the total owed to all wholesalers.
        compose.runOnUiThread { state.back() }
        await("به عمده‌فروش‌ها بدهکار هستی: ۳٬۰۰۰ افغانی")
    }

    @Test fun anExpiredSubscriptionLeavesTheBooksReadOnly() {
        // The plan ended a minute ago, so once refreshed the server reports it as lapsed.
        TestMalyaarApp.server!!.setPlanForTest("0700123456", "simple", System.currentTimeMillis() - 60_000)
        compose.runOnUiThread { state.refreshSubscription() }
        compose.waitUntil(10_000) { state.readOnly }
        open(Screen.NasyaList)
        await("اشتراک تمام شده — فقط دیدن آزاد است.")
        type("نام مشتری جدید", "احمد")
        // The button stays disabled even with a name typed.
        button("مشتری جدید").assertIsNotEnabled()
        // Sync refuses as well: it returns -1 and stores nothing, so read-only holds below the
        // screens too.
        assertEquals(-1L, state.sync.recordCustomerOffline(shop, state.serverShopId, "احمد"))
        assertEquals(0, state.db.listCustomers(shop).size)
    }
}
