/*
 * Drives MainActivity under Robolectric through the settings-side flows: shelves under the simple
 * plan's cap, encrypted and Drive backup with restore, feedback, rates and documents, data export
 * and sharing, the premium-only chat, and the profit and zakat tools. Before each test, openShop
 * creates a shop through TestShop and waits for the home screen's text, so every test starts on
 * Home with that shop open and the test server behind it. The helpers find nodes by visible text
 * or by an editable field's label and scroll them into view when they sit in a scrolling column.
 * They also wait up to ten seconds for text, because saves, syncs and server calls finish after
 * the click returns. Plans, rates and feedback answers are set directly on the test server between
 * UI steps.
 */
package com.raldavia.malyaar.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.raldavia.malyaar.MainActivity
import com.raldavia.malyaar.MalyaarApp
import com.raldavia.malyaar.TestMalyaarApp
import com.raldavia.malyaar.TestShop
import com.raldavia.malyaar.data.Sale
import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.util.DariNumbers
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Robolectric's default screen (320×470dp, smaller than a phone): under a width or height qualifier a
// Compose dialog that holds a text field never gets idle (robolectric#8460), and these tests open such dialogs.
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Launches MainActivity for each test; compose.activity and the compose finders below all go
     * through this rule.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, not a stored value, so each use reads the application's current state object.
     */
    private val state get() = ApplicationProvider.getApplicationContext<MalyaarApp>().state
    /**
     * The `!!` makes a test fail at once if the test application has no server.
     */
    private val server get() = TestMalyaarApp.server!!
    /**
     * Set before each test by openShop; the shelves helper and the recorded sales use it.
     */
    private var shopId = 0L

    @Before fun openShop() {
        shopId = TestShop.open(state)
        waitFor("خانه")
    }

    /** The node with this text (or containing it), scrolled into view where it stands in a scrolling column. */
    private fun text(s: String, sub: Boolean = false): SemanticsNodeInteraction =
        compose.onNodeWithText(s, substring = sub).also { try { it.performScrollTo() } catch (_: AssertionError) {} }
    /**
     * Clicks whatever text() found, so it gets the same scrolling and the same substring option.
     */
    private fun click(s: String, sub: Boolean = false) = text(s, sub).performClick()
    /**
     * An editable node whose text, label included, contains the label. A failed scroll is
     * swallowed here just as in text().
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label, substring = true))
        .also { try { it.performScrollTo() } catch (_: AssertionError) {} }
    /**
     * Clears before typing, so a second type into the same field replaces the value. The backup
     * password going from "123" to the real one depends on this.
     */
    private fun type(label: String, value: String) = field(label).run { performTextClearance(); performTextInput(value) }
    /**
     * Polls for up to 10 s until any node contains s. Otherwise it fails with a timeout, which is
     * how the tests assert that a message appeared.
     */
    private fun waitFor(s: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(s, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * navigate must run on the UI thread; waitForIdle lets the new screen compose before the next
     * lookup.
     */
    private fun open(screen: Screen) { compose.runOnUiThread { state.navigate(screen) }; compose.waitForIdle() }
    /**
     * Reads the shelves straight from the database, bypassing the UI.
     */
    private fun shelves() = state.db.listShelves(shopId)
    /** The test sets the account paid: premium for 30 days. */
    private fun makePremium() = server.setPlanForTest("0700123456", "premium", System.currentTimeMillis() + 30L * 24 * 3600 * 1000)

    @Test fun shelvesAddUpToTheSimpleCapEditAndDelete() {
        click("قفسه")
        waitFor("قفسهٔ جدید")
        // A new shop starts with seven shelves.
        assertEquals(7, shelves().size)
        // Delete one of the seven first shelves, then two new ones fill the simple plan's eight.
        click("قفسه\u0654 ۱ تا ۲۰", sub = true)
        click("حذف قفسه")
        // The delete finishes after the click, so the test waits on the database count rather than
        // the screen.
        compose.waitUntil(10_000) { shelves().size == 6 }
        // After the delete there are six shelves. The first two saves bring it to eight, and the
        // third is refused by the cap.
        for ((name, range) in listOf("الف" to (1500L to 2000L), "ب" to (2000L to 3000L), "ج" to (3000L to 4000L))) {
            click("قفسهٔ جدید")
            type("نام قفسه", name); type("از (افغانی)", "${range.first}"); type("تا (افغانی)", "${range.second}")
            click("ذخیره")
            // Waits until the dialog's name field is gone. The loop waits after the third, refused
            // save as well, so that save must also close the dialog.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("نام قفسه").fetchSemanticsNodes().isEmpty() }
        }
        // The cap message, and only the first two names below, show which save was refused.
        waitFor("در پلن ساده بیشینه ۸ قفسه است")
        // filterNot drops the starting shelves, whose names begin with the shelf word, leaving
        // only the ones added here.
        assertEquals(listOf("الف", "ب"), shelves().map { it.name }.filterNot { it.startsWith("قفسه") })

        // Edit: a maximum below the minimum is refused, a good range is saved.
        click("الف", sub = true)
        // 100 is below this shelf's minimum of 1500, so the range is invalid.
        type("تا (افغانی)", "100")
        click("ذخیره")
        waitFor("بازه درست نیست")
        type("تا (افغانی)", "2500")
        click("ذخیره")
        // Saving is checked in the database: the edited shelf's maximum becomes 2500.
        compose.waitUntil(10_000) { shelves().first { it.name == "الف" }.maxAmount == 2500L }
    }

    @Test fun encryptedBackupNeedsItsPasswordThenDriveBackupRestoresTheShop() {
        open(Screen.Settings)
        // A wrong password ("123") must not produce a backup; the screen asks for the backup
        // password first.
        type("رمز پشتیبان", "123")
        click("خروجی پشتیبان رمزنگاری‌شده")
        waitFor("اول رمز پشتیبانت را بزن")
        type("رمز پشتیبان", TestShop.PASSWORD)
        click("خروجی پشتیبان رمزنگاری‌شده")
        waitFor("پشتیبان رمزنگاری‌شده ذخیره شد")
        // The exported file lands in the app's files directory; its format field identifies the
        // backup layout.
        val file = File(state.context.filesDir, "malyaar-backup.json")
        assertEquals("malyaar-backup-1", JSONObject(file.readText()).getString("format"))

        // A sale reaches the server, goes into Drive, is lost on the phone and comes back on restore.
        val saleId = state.sync.recordSaleOffline(shopId, state.serverShopId, 250, "آزمایشی", "", "")
        runBlocking { state.sync.syncAll() }
        click("پشتیبان در گوگل")
        // Drive starts unlinked, which offers the connect button.
        waitFor("گوگل وصل نیست.")
        click("وصل کردن گوگل")
        waitFor("گوگل باز شد")
        // The user gives consent in the browser the app opened.
        val consent = shadowOf(compose.activity).nextStartedActivity.data.toString()
        // Reading the URL makes the consent request against the test server, which lets the
        // refresh that follows find the account linked.
        URL(consent).readText()
        click("تازه کن")
        waitFor("وصل به")
        type("رمز پشتیبان", TestShop.PASSWORD)
        click("پشتیبان بگیر")
        waitFor("پشتیبان در Drive خودت ذخیره شد.")
        // Deletes the sale row directly, so only the restore can bring it back.
        state.db.writableDatabase.delete("sales", "id=?", arrayOf(saleId.toString()))
        assertTrue(state.db.listSales(shopId).isEmpty())
        // Without the confirmation the server keeps the shop as it is.
        click("برگرداندن از Drive")
        waitFor("اول تایید کن")
        // onNode needs exactly one match; the confirmation must be the only toggleable node on
        // screen.
        compose.onNode(isToggleable()).performClick()
        click("برگرداندن از Drive")
        waitFor("داده\u200cهای دکان دانلود شد")
        // The restored shop holds exactly the synced sale of 250.
        assertEquals(listOf(250L), state.db.listSales(shopId).map(Sale::amount))
    }

    @Test fun feedbackIsSentAndItsAnswerRefreshed() {
        open(Screen.Feedback)
        // The send button stays disabled while the message is empty.
        text("بفرست").assertIsNotEnabled()
        type("پیام خود را بنویسید", "دکمه‌ی چاپ کوچک است")
        click("بفرست")
        waitFor("پیامت رسید")
        // Sending stores the feedback id in secure preferences; the server answers that id.
        server.answerFeedback(state.secure.getPref("feedback_id")!!, "درست شد، ممنون")
        // Coming back to the screen offers the refresh of the earlier message.
        compose.runOnUiThread { state.back() }
        compose.waitForIdle()
        open(Screen.Feedback)
        click("وضعیت را تازه کن")
        waitFor("درست شد، ممنون")
    }

    @Test fun ratesRefreshAndADocumentIsAddedInMore() {
        server.setRate("دالر", 70.5, 71.0)
        open(Screen.Rates)
        click("تازه کن")
        waitFor("نرخ تازه شد.")
        text("دالر")
        // resetTo replaces the back stack. The field lookup below waits for the UI, so no explicit
        // idle wait is needed.
        compose.runOnUiThread { state.resetTo(Screen.More) }
        type("عنوان سند", "قرارداد کرایه")
        click("سند را ثبت کن")
        waitFor("سند ثبت شد.")
        // The saved document is listed as its title followed by a dash.
        waitFor("قرارداد کرایه — ")
    }

    /**
     * Overrides the default screen with a phone-sized one for this test only; the class comment
     * explains why the default is kept elsewhere.
     */
    @Test @Config(qualifiers = "w411dp-h891dp")
    fun dataExportIsSavedToDownloadsAndSharedWithTheSaleJustMade() {
        state.sync.recordSaleOffline(shopId, state.serverShopId, 250, "", "", "")
        open(Screen.Settings)
        click("خروجی گرفتن از دکان")
        click("خروجی بگیر و ذخیره کن")
        waitFor("فایل ذخیره شد: malyaar-shop-")
        click("اشتراک‌گذاری فایل")
        // Sharing starts a chooser, which Robolectric records as the next started activity.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual SEND intent as its EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared file is the saved one, with the shop in it.
        val saved = state.context.contentResolver.openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!)!!.use { it.readBytes() }
        assertEquals("دکان آزمایشی", JSONObject(String(saved)).getJSONObject("shop").getString("name"))
        // The export holds the sale of 250 recorded at the start, as the first entry in
        // data.sales.
        assertEquals(250L, JSONObject(String(saved)).getJSONObject("data").getJSONArray("sales").getJSONObject(0).getLong("amount"))
    }

    @Test fun chatIsRefusedOnTheTrialAndAnsweredOnPremium() {
        // The new shop's trial is on the simple plan.
        compose.runOnUiThread { state.refreshSubscription() }
        // waitForIdle inside the poll lets each recomposition run before the plan is checked
        // again.
        compose.waitUntil(10_000) { compose.waitForIdle(); state.subscription?.plan == "simple" }
        open(Screen.GroqChat)
        waitFor("پشتیبانی چت فقط برای پلن پریمیوم است.")
        // After the plan changes on the server, a refresh is needed before the screen shows the
        // monthly cap.
        makePremium()
        compose.runOnUiThread { state.refreshSubscription() }
        waitFor("سقف ماهانه")
        type("پیامت را بنویس", "برنج چند است؟")
        click("ارسال")
        waitFor("پیامت رسید: «برنج چند است؟»")
        // Only the premium message reached the server, whose cap is premium's.
        val usage = (state.api.brainUsage() as ApiResult.Ok).value
        // One message used out of a cap of 2,000. The refused trial attempt sent nothing.
        assertEquals(listOf(1, 2_000), listOf(usage.getInt("used"), usage.getInt("cap")))
    }

    @Test fun moreComputesProfitAndZakatIsPremiumOnly() {
        open(Screen.More)
        type("قیمت خرید (افغانی)", "200")
        type("قیمت فروش (افغانی)", "250")
        // Buying at 200 and selling at 250 gives a profit of 50 per item, formatted with
        // DariNumbers.money like the screen.
        waitFor("سود هر جنس: ${DariNumbers.money(50)} افغانی")
        // A sale price of 150 is below the 200 cost, so a loss is shown.
        type("قیمت فروش (افغانی)", "150")
        waitFor("ضرر می‌کنی.")
        click("زکاتم را حساب کن")
        waitFor("زکات در پریمیوم است")
        makePremium()
        click("زکاتم را حساب کن")
        waitFor("زکات: ")
    }
}
