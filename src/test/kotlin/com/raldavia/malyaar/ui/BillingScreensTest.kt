/*
 * Tests the subscription, owner-activation and devices screens of MainActivity under Robolectric
 * against the test server, always signed in with one phone number. Each test opens the shop
 * through TestShop.open, switches screens through AppState on the UI thread, waits for a text to
 * appear, and then checks the result through the API. The server from TestMalyaarApp is shared:
 * setting its clock, plan or owner changes only what the next refreshSubscription reports, so each
 * change is followed by a refresh and a wait before anything is asserted.
 */
package com.raldavia.malyaar.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.raldavia.malyaar.MainActivity
import com.raldavia.malyaar.TestMalyaarApp
import com.raldavia.malyaar.TestShop
import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.net.MalyaarApi
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** Subscription, the owner console and devices, through MainActivity against the local server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BillingScreensTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, because reading compose.activity in a field initializer would run before the rule
     * has launched the activity.
     */
    private val state get() = compose.activity.state
    /**
     * Fails at once with a null-pointer error if the test application has no server.
     */
    private val server get() = TestMalyaarApp.server!!
    /**
     * The one account every test signs in with; the server's test hooks take it to reach this same
     * shop.
     */
    private val phone = "0700123456"

    /**
     * Waits up to 10 seconds for any node containing the text; on timeout waitUntil throws, so a
     * missing text fails the test here.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Signs in before navigating so the screen opens with a shop and a session.
     */
    private fun open(screen: Screen) {
        TestShop.open(state, phone)
        compose.runOnUiThread { state.navigate(screen) }
    }

    @Test fun packsAndMethodsAreListedAndAPaymentWithItsReceiptStaysPending() {
        open(Screen.Subscription)
        // This text only appears once the pack list has loaded, so the payment numbers below are
        // checked after the server has answered.
        waitFor("پریمیوم ۱ ساله")
        // The server's numbers replace the built-in ones.
        waitFor("شمارهٔ دریافت HesabPay: 0700000001")
        compose.onNodeWithText("شمارهٔ دریافت AtomaPay: 0700000002").assertExists()
        // Choosing the 6-month pack is what gives the stored payment months = 6, checked at the
        // end.
        compose.onNodeWithText("ساده ۶ ماهه").performScrollTo().performClick()
        compose.onNodeWithText("ثبت پرداخت HesabPay", substring = true).performScrollTo().performClick()
        waitFor("رسید نفرستاده‌ای — بفرست")

        // The screenshot comes back from the image picker as a file.
        val shot = File(compose.activity.cacheDir, "shot.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -32, 1, 2, 3)) }
        compose.onNodeWithText("اسکرین‌شات رسید").performScrollTo().performClick()
        // Tapping the screenshot button started an activity for a result; Robolectric records it,
        // and receiveResult returns RESULT_OK with the file's Uri as if the picker had answered.
        val activity = shadowOf(compose.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(shot)))
        // The attachment is shown as receipt.jpg, not under the picked file's name shot.jpg.
        waitFor("receipt.jpg")
        compose.onNodeWithText("شمارهٔ رسید").performTextInput("HP-778")
        compose.onNodeWithText("شمارهٔ فرستنده").performTextInput("0799111222")
        // The same label is on more than one node; only the clickable one is the send button.
        compose.onAllNodesWithText("فرستادن رسید").filterToOne(hasClickAction()).performScrollTo().performClick()
        waitFor("رسید فرستاده شده — در انتظار تایید")
        compose.onNodeWithText("pending").assertExists()

        // single() throws unless exactly one payment exists, and the cast fails on any result
        // other than Ok.
        val mine = (state.api.listMyPayments() as ApiResult.Ok).value.single()
        assertEquals("pending" to 6, mine.status to mine.months)
        assertTrue(mine.hasReceipt)
    }

    @Test fun aPlanSetPaidByTheTestShowsActive() {
        open(Screen.Subscription)
        // The 7-day trial of the new shop has run out: read-only until paid.
        val later = System.currentTimeMillis() + 8L * 24 * 3600 * 1000
        // The server judges the trial by its own clock, so moving that clock 8 days ahead ends the
        // 7-day trial without touching the device's time.
        server.clock = { later }
        compose.runOnUiThread { state.refreshSubscription() }
        // readOnly is only meaningful once a subscription has loaded.
        compose.waitUntil(10_000) { state.subscription != null }
        waitFor("پلن تو: ساده")
        assertTrue(state.readOnly)
        // Paid until 30 days past the shifted time, so the plan is active under the same clock.
        server.setPlanForTest(phone, "premium", later + 30L * 24 * 3600 * 1000)
        compose.runOnUiThread { state.refreshSubscription() }
        waitFor("پلن تو: پریمیوم — ۲۵۰ افغانی")
        assertFalse(state.readOnly)
    }

    @Test fun theOwnerConsoleRefusesANonOwnerAndTheServerRefusesApproval() {
        open(Screen.OwnerActivation)
        // Refreshing and waiting makes the owner check run on a loaded subscription, not on an
        // empty one.
        compose.runOnUiThread { state.refreshSubscription() }
        compose.waitUntil(10_000) { state.subscription != null }
        waitFor("این بخش فقط برای رئیس است.")
        // Made owner by the test: the console lists the pending payment, and approving it is
        // refused by a server that never takes money.
        state.api.createSubscriptionPayment("simple", 1, "cash")
        server.setOwnerForTest(phone)
        compose.runOnUiThread { state.refreshSubscription() }
        waitFor("بدون رسید (نقدی)")
        compose.onNodeWithText("دیدن رسید").performScrollTo().performClick()
        compose.onNodeWithText("تایید — فعال کن").performScrollTo().performClick()
        waitFor("تایید پرداخت روی این سرور بسته است")
        // The refused approval leaves the payment pending.
        assertEquals("pending", (state.api.listMyPayments() as ApiResult.Ok).value.single().status)
    }

    @Test fun devicesListThisPhoneAndRevokeTheOther() {
        TestShop.open(state, phone)
        // A second login of the same account on another device.
        val elsewhere = MalyaarApi { null }
        elsewhere.passwordLogin(phone, TestShop.PASSWORD, "tablet-1", "Tablet")
        // The login sends a code to the server's mailbox; the second field of the latest entry is
        // passed to verification as that code.
        assertTrue(elsewhere.passwordLoginVerifyCode(phone, server.mailbox.last().second, "tablet-1", "Tablet") is ApiResult.Ok)
        compose.runOnUiThread { state.navigate(Screen.Devices) }
        waitFor("Tablet")
        compose.onNodeWithText("(همین گوشی)", substring = true).assertExists()
        // onNodeWithText needs exactly one match, so only one row, the other device's, offers
        // removal.
        compose.onNodeWithText("حذف").performClick()
        waitFor("بیرون شده")
    }
}
