package com.raldavia.malyaar.ui

import android.content.Context
import android.os.Looper
import android.util.Base64
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.raldavia.malyaar.MainActivity
import com.raldavia.malyaar.MalyaarApp
import com.raldavia.malyaar.TestMalyaarApp
import com.raldavia.malyaar.TestShop
import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.net.MalyaarApi
import com.raldavia.malyaar.util.DariNumbers
import java.net.URL
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Robolectric's default screen (320×470dp, smaller than a phone): under a width or height qualifier a
// Compose dialog that holds a text field never gets idle (robolectric#8460), and these tests open such dialogs.
@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val server get() = TestMalyaarApp.server!!
    private val state get() = ApplicationProvider.getApplicationContext<MalyaarApp>().state

    /** The node with this text, scrolled into view where it stands in a scrolling column. */
    private fun text(s: String): SemanticsNodeInteraction =
        compose.onNodeWithText(s).also { try { it.performScrollTo() } catch (_: AssertionError) {} }
    private fun click(s: String) { text(s).performClick() }
    private fun type(label: String, value: String) { text(label).performTextInput(value) }
    private fun waitFor(s: String, ms: Long = 10_000) =
        until(ms) { compose.onAllNodesWithText(s, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /** Waits for [f]; results that IO work posts to the main thread are let through meanwhile. */
    private fun until(ms: Long = 10_000, f: () -> Boolean) =
        compose.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); f() }
    private fun code(): String = server.mailbox.last().second
    private fun wrong(code: String) = if (code == "111111") "222222" else "111111"

    /** An account made on another phone with a shop on the server (and [password] set): the shop's server id and that phone's api. */
    private fun accountOnAnotherPhone(password: String?): Pair<Long, MalyaarApi> {
        val api = MalyaarApi { null }
        api.otpRequest(PHONE, EMAIL)
        val token = (api.otpVerify(PHONE, EMAIL, code(), "other-phone", "Other") as ApiResult.Ok).value.token
        password?.let { assertTrue(MalyaarApi { token }.passwordSet(it) is ApiResult.Ok) }
        return (MalyaarApi { token }.createShop("دکان احمد", "خوراکه‌فروشی", "حساب‌دار", "احمد") as ApiResult.Ok).value to MalyaarApi { token }
    }

    /** The browser shows the stand-in's consent page; the user gives [EMAIL] there. */
    private fun googleConsent() {
        until(5_000) { shadowOf(compose.activity.application).peekNextStartedActivity() != null }
        URL(shadowOf(compose.activity.application).nextStartedActivity.dataString + "&email=" + EMAIL).readText()
    }

    /** A wrong password is refused with [refusal] and no session stored; then the right one is given. */
    private fun wrongThenRightPassword(refusal: String) {
        type("رمز عبور", "Wrong-pass-9")
        click("ورود")
        waitFor(refusal)
        assertNull(state.secure.token)
        text("رمز عبور").performTextClearance()
        type("رمز عبور", PASS)
        click("ورود")
    }

    /** An account with a password whose shop is open on this phone, its recovery blob on the server. */
    private fun signedInShop() {
        TestShop.open(state)
        until { state.secure.recoveryBlobUploaded }
    }

    @Test fun signUpThroughGoogleThenTheEmailCodeMakesTheShopWithItsTrial() {
        click("ادامه با گوگل")
        // The user gives a Gmail that has no account yet.
        googleConsent()
        waitFor("با ایمیل ادامه بده")
        type("نام", "احمد")
        type("شماره تلفن (07…، ۱۰ رقم)", PHONE)
        type("ایمیل (فقط جیمیل — کد به همین می\u200cرود)", EMAIL)
        click("کد را بفرست")
        waitFor("کد به ایمیلت فرستاده شد")
        val right = code()
        compose.onNode(hasSetTextAction()).performTextInput(wrong(right))
        waitFor("کد درست نیست")
        // The boxes shake and empty themselves before the next try.
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNode(hasSetTextAction()).performTextInput(right)
        waitFor("قدم 3 از ۴")
        assertFalse(state.secure.hasServerPassword)
        type("نام دکان (ندارد؟ نام خودت)", "دکان احمد")
        click("نوع دکان")
        click("خوراکه‌فروشی")
        click("ادامه")
        waitFor("قدم 4 از ۴")
        type("رمز\u0650 متنی — حرف + رقم + نماد", "short")
        type("تکرار رمز عبور", "short")
        click("تمام — دکانم را بساز")
        waitFor("رمز\u0650 متنی باید دست\u200cکم ۸ حرف")
        text("رمز\u0650 متنی — حرف + رقم + نماد").performTextInput("-pass-1")
        text("تکرار رمز عبور").performTextInput("-pass-1")
        click("تمام — دکانم را بساز")
        until(10_000) { state.shop?.serverId != null }
        assertEquals("دکان احمد", state.shop!!.name)
        assertFalse(state.dbLocked)
        assertTrue(state.secure.hasServerPassword)
        // The server started the 7-day trial with the shop; the days left follow its plan end.
        until(10_000) { state.subscription?.active == true }
        assertTrue(state.trialDaysLeft!! in 6..7)
        // The Google address is linked to the new account once the shop is open.
        until(10_000) { state.googleLinkMessage != null }
        assertNull(state.pendingGoogleLinkToken)
    }

    @Test fun loginOnAFreshInstallRefusesAWrongPasswordThenAsksTheEmailCode() {
        val api = MalyaarApi { null }
        api.otpRequest(PHONE, EMAIL)
        val other = (api.otpVerify(PHONE, EMAIL, code(), "other-phone", "Other") as ApiResult.Ok).value
        assertTrue(MalyaarApi { other.token }.passwordSet(PASS) is ApiResult.Ok)

        click("حساب داری؟ وارد شو")
        type("شماره تلفن", PHONE)
        wrongThenRightPassword("رمز اشتباه است")
        // This phone is new to the account: the server asks the code sent to the e-mail.
        waitFor("کدِ ورود را بزن")
        compose.onNode(hasSetTextAction()).performTextInput(code())
        until(10_000) { !state.dbLocked }
        assertNotNull(state.secure.token)
        assertTrue(state.secure.hasServerPassword)
        assertEquals(PHONE, state.secure.getPref("account_phone"))
        assertTrue(state.verifyPasswordLocal(PASS))
    }

    @Test @Config(qualifiers = "w411dp-h891dp")
    fun loginOnAFreshInstallAdoptsTheShopTheAccountAlreadyHasAndDownloadsItsRecords() {
        val (serverId, other) = accountOnAnotherPhone(PASS)
        other.createSale(serverId, 250, "", null)

        click("حساب داری؟ وارد شو")
        type("شماره تلفن", PHONE)
        type("رمز عبور", PASS)
        click("ورود")
        waitFor("کدِ ورود را بزن")
        compose.onNode(hasSetTextAction()).performTextInput(code())
        until(10_000) { state.shop != null }
        assertEquals(serverId, state.shop!!.serverId)
        assertEquals("دکان احمد", state.db.listShops().single().name)
        assertEquals(listOf<Screen>(Screen.Home), state.nav.toList())
        until { state.subscription?.active == true }
        // The other phone's sale comes down with «دانلود داده‌های دکان».
        compose.runOnUiThread { state.navigate(Screen.DriveBackup) }
        click("دانلود داده\u200cهای دکان")
        waitFor("داده\u200cهای دکان دانلود شد")
        assertEquals(listOf(250L), state.db.listSales(state.shop!!.id).map { it.amount })
    }

    @Test fun googleLoginOfAnAccountWithoutPasswordChoosesOneThenOpensItsShop() {
        // An account of the PIN era: a shop on the server, no text password yet.
        val serverId = accountOnAnotherPhone(null).first
        click("حساب داری؟ وارد شو")
        click("ادامه با گوگل")
        googleConsent()
        waitFor("رمزِ متنی‌ات را انتخاب کن")
        type("رمزِ متنی — حرف + رقم + نماد", PASS)
        type("تکرار رمز عبور", PASS)
        click("تمام — وارد شو")
        until(10_000) { state.shop != null }
        assertEquals(serverId, state.shop!!.serverId)
        assertEquals(listOf<Screen>(Screen.Home), state.nav.toList())
        assertTrue(state.secure.hasServerPassword && state.verifyPasswordLocal(PASS))
        assertTrue(MalyaarApi { null }.passwordLogin(PHONE, PASS, "other-phone", "Other") is ApiResult.Ok)
    }

    @Test fun googleLoginOnANewPhoneOfAnAccountWithAPasswordOpensItsShopWithTheRightPasswordOnly() {
        val serverId = accountOnAnotherPhone(PASS).first
        click("حساب داری؟ وارد شو")
        click("ادامه با گوگل")
        googleConsent()
        // This phone is new to the account: the e-mail code first, then the password.
        waitFor("کدِ ورود را بزن")
        compose.onNode(hasSetTextAction()).performTextInput(code())
        waitFor("کد تایید شد")
        wrongThenRightPassword("رمز رسمی را به‌درستی وارد کن.")
        until(10_000) { state.shop != null }
        assertEquals(serverId, state.shop!!.serverId)
        assertEquals(listOf<Screen>(Screen.Home), state.nav.toList())
        assertTrue(state.verifyPasswordLocal(PASS))
    }

    @Test fun legacyPinMigratesToAPasswordThatNowKeysTheDatabase() {
        // An install of the PIN era: its DB keyed by the 6-digit PIN, the key stored, the PIN's v1 hash.
        val api = MalyaarApi { null }
        api.otpRequest(PHONE, EMAIL)
        val salt = ByteArray(16) { it.toByte() }
        val hash = MessageDigest.getInstance("SHA-256").run { update(salt); digest("123456".toByteArray()) }
        state.context.getSharedPreferences("malyaar_secure", Context.MODE_PRIVATE).edit()
            .putString("pin_salt", Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString("pin_hash", Base64.encodeToString(hash, Base64.NO_WRAP)).commit()
        state.secure.token = (api.otpVerify(PHONE, EMAIL, code(), state.deviceId, state.deviceLabel) as ApiResult.Ok).value.token
        compose.runOnIdle {
            state.unlockWithPassword("123456")
            state.db.insertShop(Shop(name = "دکان قدیمی", kind = "خوراکه‌فروشی", ownerName = "کریم"))
        }
        waitFor("امنیتِ رمزِ قدیمی‌ات بالا می‌رود")
        "123456".forEach { click(DariNumbers.toFa(it.toString())) }
        waitFor("رمزِ متنی‌ات را انتخاب کن")
        type("رمزِ ۶ رقمیِ قدیمی‌ات", "123456")
        type("رمزِ متنیِ تازه — حرف + رقم + نماد", PASS)
        type("تکرار رمز عبور", PASS)
        click("تمام — وارد شو")
        until(10_000) { !state.secure.hasPin() }
        waitFor("خانه")
        assertEquals(listOf<Screen>(Screen.Home), state.nav.toList())
        // The old PIN now guards the app lock; the DB opens under the new password.
        assertTrue(state.secure.appLockEnabled && state.secure.checkAppLockPin("123456"))
        compose.runOnIdle { state.lockDb(); state.unlockWithPassword(PASS) }
        assertEquals("دکان قدیمی", state.db.listShops().single().name)
        assertTrue(api.passwordLogin(PHONE, PASS, state.deviceId, state.deviceLabel) is ApiResult.Ok)
    }

    @Test fun lockNowInSettingsAsksThePasswordBeforeTheNextProtectedAction() {
        signedInShop()
        compose.runOnIdle { state.navigate(Screen.Settings) }
        click("قفل کردن حالا")
        waitFor("قفل شد")
        compose.onNodeWithText("قفسه\u0654 ۱ تا ۲۰", substring = true).performScrollTo().performClick()
        click("حذف قفسه")
        waitFor("رمزِ متنیِ حساب")
        assertEquals(7, state.db.listShelves(state.shop!!.id).size)
        type("رمزِ متنیِ حساب", TestShop.PASSWORD)
        click("باز کن")
        until { state.db.listShelves(state.shop!!.id).size == 6 }
    }

    @Test fun changedPasswordRekeysTheDatabaseWhichOpensWithTheNewOneOnly() {
        signedInShop()
        compose.runOnIdle { state.navigate(Screen.ChangePassword) }
        type("رمز فعلی", TestShop.PASSWORD)
        type("رمزِ جدید (حداقل ۸ کاراکتر، یک حرف بزرگ، یک حرف کوچک، یک رقم، یک سمبل، یک فاصله)", NEW_PASS)
        type("تکرار رمز جدید", NEW_PASS)
        click("رمز را عوض کن")
        waitFor("رمز عوض شد")
        // The database is closed and opened again with the password typed at the lock.
        compose.runOnIdle { state.lockDb() }
        waitFor("برای باز کردن داده‌ها رمزت را بزن.")
        type("شماره تلفن", PHONE)
        type("رمز عبور", TestShop.PASSWORD)
        click("ورود")
        waitFor("رمز اشتباه است")
        assertTrue(state.dbLocked)
        text("رمز عبور").performTextClearance()
        type("رمز عبور", NEW_PASS)
        click("ورود")
        until(10_000) { !state.dbLocked }
        assertEquals("دکان آزمایشی", state.db.listShops().single().name)
    }

    @Test fun forgotPasswordResetsTheServerPasswordAndRecoversTheLocalDatabase() {
        signedInShop()
        compose.runOnIdle { state.lockDb() }
        click("فراموشی رمز")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(PHONE)
        click("ارسال کد")
        waitFor("کد ۶ رقمی که رسید")
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(code())
        fields[1].performTextInput(NEW_PASS)
        fields[2].performTextInput(NEW_PASS)
        click("بازنشانی")
        // Reset, key recovery, login and unlock done, the shop opens on Home without a second login.
        until(10_000) { !state.showForgotPassword }
        assertEquals(Screen.Home, state.nav.last())
        assertFalse(state.dbLocked)
        assertTrue(state.verifyPasswordLocal(NEW_PASS))
        assertEquals("دکان آزمایشی", state.db.listShops().single().name)
        assertTrue(MalyaarApi { null }.passwordLogin(PHONE, NEW_PASS, state.deviceId, state.deviceLabel) is ApiResult.Ok)
    }

    @Test fun authGateRunsTheProtectedActionOnlyAfterTheRightPassword() {
        signedInShop()
        var ran = false
        compose.runOnIdle { state.lockNow(); state.requestAuth { ran = true } }
        type("رمزِ متنیِ حساب", "Wrong-pass-9")
        click("باز کن")
        waitFor("رمز اشتباه است")
        assertFalse(ran)
        // A wrong password changes nothing: the database key is still the one of the real password.
        assertTrue(state.verifyPasswordLocal(TestShop.PASSWORD))
        text("رمزِ متنیِ حساب").performTextClearance()
        type("رمزِ متنیِ حساب", TestShop.PASSWORD)
        click("باز کن")
        until { ran }
        assertFalse(state.showAuthGate)
    }

    @Test fun deletingTheAccountNeedsItsPasswordThenWipesThisPhone() {
        signedInShop()
        compose.runOnIdle { state.navigate(Screen.DeleteAccount) }
        compose.onNode(isToggleable()).performClick()
        type("رمز حسابت", "Wrong-pass-9")
        click("حذف همیشگی حساب")
        waitFor("رمز اشتباه است")
        assertNotNull(state.shop)
        text("رمز حسابت").performTextClearance()
        type("رمز حسابت", TestShop.PASSWORD)
        click("حذف همیشگی حساب")
        until { state.secure.token == null }
        assertTrue(state.dbLocked)
        assertNull(state.shop)
        assertEquals(listOf<Screen>(Screen.Onboarding), state.nav.toList())
        assertEquals("not_found", (MalyaarApi { null }.passwordLogin(PHONE, TestShop.PASSWORD, "x", "x") as ApiResult.Fail).code)
    }

    @Test fun appLockAsksThePinOnlyAfterTheTimeoutAndLocksOutAfterFiveWrongPins() {
        signedInShop()
        compose.runOnIdle { state.navigate(Screen.AppLock) }
        click("۵ دقیقه")
        click("4 رقمی")
        type("رمزِ قفل — 4 رقم", "1234")
        type("دوباره تکرار کنید", "1234")
        click("رمزِ قفل را بگذار و روشن کن")
        waitFor("رمزِ قفل گذاشته شد")
        val scenario = compose.activityRule.scenario
        scenario.moveToState(Lifecycle.State.CREATED); scenario.moveToState(Lifecycle.State.RESUMED)
        compose.runOnIdle { assertFalse(state.appLocked) }
        fun awayPastTheTimeout() {
            scenario.moveToState(Lifecycle.State.CREATED)
            state.secure.appLockBackgroundedAt = System.currentTimeMillis() - 6 * 60_000L
            scenario.moveToState(Lifecycle.State.RESUMED)
            waitFor("رمزِ قفل را بزن")
        }
        fun pin(p: String) { p.forEach { click(DariNumbers.toFa(it.toString())) }; click("تایید") }
        awayPastTheTimeout()
        pin("1234")
        until(5_000) { !state.appLocked }
        awayPastTheTimeout()
        repeat(4) { pin("9999"); waitFor("رمز اشتباه است") }
        pin("9999")
        waitFor("۶۰ ثانیه قفل شد")
        pin("1234")
        waitFor("ثانیه صبر کن")
        assertTrue(state.appLocked)
    }

    private companion object {
        const val PHONE = "0700123456"
        const val EMAIL = "ahmad.shop@gmail.com"
        const val PASS = "Kabul@11"
        const val NEW_PASS = "Herat#2024"
    }
}
