/*
 * A multi-step Compose sign-up screen that keeps each step's input in remembered state, copies it
 * into the shared onboarding data when a step advances, and calls the server through state.api on
 * Dispatchers.IO before switching back to Main to update the screen. Google sign-in events and
 * e-mail code checks end in the same routing: an account whose password is already on the server
 * goes to Login, one with shops goes to the shop list, and any other goes to the shop details
 * form. The top-level helpers take MutableState holders rather than plain values, so coroutine
 * results can write busy, error and step back into the screen. The final step sets the password on
 * the server, then unlocks the local database with it, then either creates a new shop or makes a
 * local copy of an existing server shop and loads it, and finally calls onDone.
 */
package com.raldavia.malyaar.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.raldavia.malyaar.data.BUSINESS_MODES
import com.raldavia.malyaar.data.PROVINCES
import com.raldavia.malyaar.data.SHOP_GROUPS
import com.raldavia.malyaar.data.SHOP_TYPES
import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.data.ShopType
import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.net.MalyaarApi
import com.raldavia.malyaar.util.DariNumbers
import com.raldavia.malyaar.util.EntryValidation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/** Sign-up flow: Google or e-mail -> code -> shop details -> password; step 5 lists shops the account already has. */
@Composable
fun OnboardingScreen(state: AppState, onDone: () -> Unit) {
    // Steps: 1 sign-up choice, 2 e-mail code, 3 shop details, 4 password, 5 shops the account
    // already has.
    // The holders are kept beside the delegated vars for the step helpers below, which take the
    // holders and set them off this composition.
    val stepState = remember { mutableStateOf(1) }
    var step by stepState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // ob is the onboarding data held in AppState. The fields below take their starting values from
    // it once, through remember, so input already stored there reappears. Each step writes its
    // values back only when it advances.
    val ob = state.onboarding

    // nameState gets no delegated var because only the e-mail form, through OnboardingFormFields,
    // reads and writes it, and it does so through the holder.
    val nameState = remember { mutableStateOf(ob.ownerName) }
    val phoneState = remember { mutableStateOf(ob.phone) }
    var phone by phoneState
    val emailState = remember { mutableStateOf(ob.email) }
    var email by emailState
    // The code typed on step 2 stays local and is never copied into ob.
    var otp by remember { mutableStateOf("") }
    var shopName by remember { mutableStateOf(ob.shopName) }
    val kindState = remember { mutableStateOf(ob.shopKind) }
    var kind by kindState
    var kindCustom by remember { mutableStateOf(ob.shopKindCustom) }
    val provinceState = remember { mutableStateOf(ob.province) }
    var province by provinceState
    var area by remember { mutableStateOf(ob.area) }
    var mode by remember { mutableStateOf(ob.businessMode) }
    // The password always starts empty, even though step 4 writes ob.password before it submits.
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    var passwordAgain by remember { mutableStateOf("") }
    var showKindPicker by remember { mutableStateOf(false) }
    var showProvincePicker by remember { mutableStateOf(false) }
    var emailExpanded by remember { mutableStateOf(false) }
    var googleBusy by remember { mutableStateOf(false) }

    // remember keeps one runner across recompositions, so the cancel button and the dispose effect
    // act on the same runner that start used.
    val googleRunner = remember { GoogleSigninRunner(state) }
    DisposableEffect(Unit) {
        // cancel runs when the screen leaves the composition, including the case where the sign-in
        // is still waiting.
        onDispose { googleRunner.cancel() }
    }

    // Each wrong code increments this key. The change restarts the clear-after-shake effect and is
    // passed to CodeBoxes as shakeKey.
    var otpShakeKey by remember { mutableStateOf(0) }
    var otpError by remember { mutableStateOf(false) }
    var otpSuccess by remember { mutableStateOf(false) }
    // The countdown is in seconds, so 600 gives the ten minutes that the step 2 text promises.
    var otpCountdown by remember { mutableStateOf(600) }
    // Each successful resend bumps this value. It is a key of the countdown effect, so a resend
    // restarts the timer from 600.
    val otpResendKeyState = remember { mutableStateOf(0) }
    val otpResendKey by otpResendKeyState
    // This holds the verify result until CodeBoxes reports that its success animation has
    // finished. Only then does onSuccessDone store the token and route.
    var pendingOtpOk by remember { mutableStateOf<MalyaarApi.VerifyOut?>(null) }

    // submitOtp can be reached in two ways: from the automatic effect when the sixth digit lands,
    // and from the confirm button. The busy and otpSuccess guards stop a second request while one
    // is running, or after a code has already been accepted.
    fun submitOtp() {
        if (busy || otpSuccess) return
        // The PIN format is checked before any network call. A rejected format shows a message but
        // does not shake the boxes or clear them.
        if (!EntryValidation.isValidPin(otp)) {
            error = "کد ۶ رقمی را درست بده."
            return
        }
        error = null
        busy = true
        // The request runs on IO. All Compose state changes happen after the switch back to Main.
        state.scope.launch(Dispatchers.IO) {
            // The request sends the phone and e-mail held by this screen, not the values in ob.
            // For the e-mail path the two are the same, because sendEmailCode copies them across.
            val r = state.api.otpVerify(phone, email, otp, state.deviceId, state.deviceLabel)
            withContext(Dispatchers.Main) {
                busy = false
                when (r) {
                    is ApiResult.Ok -> {
                        otpError = false
                        // pendingOtpOk is set before otpSuccess, so the value is already in place
                        // when the success animation starts and later calls onSuccessDone.
                        pendingOtpOk = r.value
                        otpSuccess = true
                    }
                    is ApiResult.Fail -> {
                        error = r.messageFa
                        otpError = true
                        otpShakeKey += 1
                    }
                }
            }
        }
    }

    // Submit automatically once all six digits are in.
    LaunchedEffect(otp) {
        // The length test only decides whether to try at all; submitOtp still checks the format
        // with isValidPin. For example, pasting 123456 sets otp, this effect runs, and the code is
        // submitted without a button press.
        if (otp.length == 6 && !busy && !otpSuccess) submitOtp()
    }
    // Clear the boxes after the shake animation of a wrong code.
    LaunchedEffect(otpShakeKey) {
        // The first composition runs this effect with key 0. The guard keeps that run from
        // clearing the boxes.
        if (otpShakeKey > 0) {
            // The 650 ms wait keeps the wrong digits visible while the shake plays. Only after it
            // are the boxes emptied and the error look removed.
            delay(650)
            otp = ""
            otpError = false
        }
    }
    // Changing any key cancels the running loop and starts a new one. That happens on entering
    // step 2, on success, and on each resend. Outside step 2, or once the code is accepted, the
    // effect returns at once and the countdown stops where it was.
    LaunchedEffect(step, otpSuccess, otpResendKey) {
        if (step != 2 || otpSuccess) return@LaunchedEffect
        // Each restart resets to the full ten minutes. A resend at 03:20 remaining shows 10:00
        // again.
        otpCountdown = 600
        // The loop subtracts one second per delay. When it reaches 0 the loop ends and the label
        // switches to the expired text in the error colour.
        while (otpCountdown > 0) {
            delay(1_000)
            otpCountdown -= 1
        }
    }

    // This holds the shops the server returned for the account. Step 5 builds its list from it,
    // and it is set to null when the user chooses to make a new shop.
    var existingShops by remember { mutableStateOf<JSONArray?>(null) }
    // null means a new shop will be created. Any non-null value, 0 included, takes the adopt path
    // in submitOnboarding.
    val adoptedServerIdState = remember { mutableStateOf<Long?>(null) }
    var adoptedServerId by adoptedServerIdState
    var adoptedName by remember { mutableStateOf("") }
    // The raw JSON of the chosen shop is kept so that submitOnboarding can insert a local copy of
    // it after the password is set.
    val pendingAdoptState = remember { mutableStateOf<JSONObject?>(null) }
    var pendingAdopt by pendingAdoptState

    // Adopting skips step 3 entirely. From here on, a non-null adoptedServerId changes the texts
    // on step 4 and is passed on with the raw shop to submitOnboarding. org.json's optLong gives
    // 0 when "id" is absent, so a shop without an id still counts as adopted.
    fun adoptShop(shop: JSONObject) {
        pendingAdopt = shop
        adoptedServerId = shop.optLong("id")
        adoptedName = shop.optString("name")
        step = 4
    }

    // Events from the runner's start callback and from the resume effect both go through this one
    // handler, so both paths update state the same way.
    fun handleGoogleEvent(evt: GoogleSigninEvent) {
        when (evt) {
            is GoogleSigninEvent.Waiting -> {
                googleBusy = true
                error = "گوگل باز شد — با جیمیلت وارد شو، بعد برگرد به برنامه."
            }
            is GoogleSigninEvent.Ready -> {
                googleBusy = false
                val o = evt.out
                // optString returns an empty string for a missing key, so an account without phone
                // or e-mail leaves these fields blank rather than null.
                val accountPhone = o.account.optString("phone")
                val accountEmail = o.account.optString("email")
                ob.phone = accountPhone
                ob.email = accountEmail
                phone = accountPhone
                email = accountEmail
                state.secure.token = o.token
                state.secure.hasServerPassword = o.hasPassword
                // account_phone is saved before any routing, so it is already stored when Login is
                // shown.
                state.secure.putPref("account_phone", accountPhone)
                if (o.hasPassword) {
                    state.resetTo(Screen.Login)
                } else if (o.shops.length() > 0) {
                    existingShops = o.shops
                    step = 5
                } else {
                    step = 3
                }
            }
            is GoogleSigninEvent.CodeRequired -> {
                googleBusy = false
                state.secure.putPref("account_phone", evt.phone)
                state.resetTo(Screen.Login)
            }
            is GoogleSigninEvent.NeedsPhone -> {
                googleBusy = false
                state.pendingGoogleLinkToken = evt.linkToken
                emailExpanded = true
                error = "${evt.messageFa} با ایمیل ادامه بده — بعد از ثبت\u200cنام، گوگل وصل می\u200cشود."
            }
            is GoogleSigninEvent.Failed -> {
                googleBusy = false
                error = evt.messageFa
            }
        }
    }

    // Both busy flags are checked, so a Google sign-in and an e-mail code request never start at
    // the same time from this screen.
    fun onGoogleClick() {
        if (googleBusy || busy) return
        googleBusy = true
        error = null
        googleRunner.start { evt -> handleGoogleEvent(evt) }
    }

    // This delivers events that arrive when the app comes back to the foreground to the same
    // handler that start uses.
    GoogleSigninResumeEffect(googleRunner) { evt -> handleGoogleEvent(evt) }

    EntryScaffold {
        // Step 1 has its own layout with a logo header, Google and e-mail choices and a login
        // link. return@EntryScaffold skips the shared compact header, the step switch and the
        // shared footer below.
        if (step == 1) {
            EntryLogoHeader("ثبت\u200cنام")
            Spacer(Modifier.height(24.dp))
            // While Google is busy, a spinner and a cancel button take the place of the Google
            // button. Cancel stops the runner and clears both the flag and the error.
            if (googleBusy) {
                CircularProgressIndicator(color = EntryPrimary)
                Spacer(Modifier.height(8.dp))
                TextButton(
                    onClick = {
                        googleRunner.cancel()
                        googleBusy = false
                        error = null
                    },
                    modifier = Modifier.height(48.dp)
                ) {
                    Text("لغو", color = EntryMuted)
                }
            } else {
                GoogleSignInButton(onClick = { onGoogleClick() })
            }
            Spacer(Modifier.height(16.dp))
            OrDivider()
            Spacer(Modifier.height(16.dp))
            // The button toggles the form; NeedsPhone also opens it by setting emailExpanded to
            // true.
            EmailEntryButton(emailExpanded, onClick = { emailExpanded = !emailExpanded })
            EmailFormContainer(emailExpanded) {
                // The form gets the screen's own holders, so the code request it starts can clear
                // busy, show errors and move step to 2 here.
                with(OnboardingFormFields(ob, state, nameState, phoneState, emailState, busyState, errorState, stepState)) {
                    Content()
                }
            }
            Spacer(Modifier.height(12.dp))
            EntryErrorNote(error)
            TextButton(onClick = { state.resetTo(Screen.Login) }, modifier = Modifier.height(48.dp)) {
                Text("حساب داری؟ وارد شو", color = EntryPrimary)
            }
            // weight is only available inside a ColumnScope, so the EntryScaffold content is a
            // column. The flexible space pushes the legal footer to the bottom.
            Spacer(Modifier.weight(1f))
            LegalFooter()
            return@EntryScaffold
        }

        // Steps 2 to 4 are counted out of four, with step 1 among them. Step 5 gets its own title,
        // since it sits outside that count.
        EntryCompactHeader(if (step == 5) "دکان\u200cهایت" else "قدم $step از ۴")
        Spacer(Modifier.height(16.dp))
        EntryErrorNote(error)
        when (step) {
            2 -> {
                Text(
                    "کد به ایمیلت فرستاده شد — ۱۰ دقیقه.",
                    color = EntryInk,
                    style = MaterialTheme.typography.bodyLarge
                )
                Spacer(Modifier.height(12.dp))
                // CodeBoxes is driven entirely by this state. Typing clears the error, and
                // otpError, shakeKey and success control how the boxes look.
                CodeBoxes(
                    code = otp,
                    onCodeChange = {
                        otp = it
                        error = null
                    },
                    error = otpError,
                    shakeKey = otpShakeKey,
                    success = otpSuccess,
                    onSuccessDone = {
                        val ok = pendingOtpOk
                        if (ok != null) {
                            // The token is stored only after the success animation ends, not when
                            // the server first answers.
                            state.secure.token = ok.token
                            state.secure.hasServerPassword = ok.hasPassword
                            if (ok.hasPassword) {
                                state.resetTo(Screen.Login)
                            } else {
                                // In this branch account_phone comes from the number typed into
                                // the form, whereas the Google branch takes it from the server
                                // account.
                                state.secure.putPref("account_phone", phone)
                                if (ok.shops.length() > 0) {
                                    existingShops = ok.shops
                                    step = 5
                                } else {
                                    step = 3
                                }
                            }
                        }
                    },
                    autoFocus = true,
                    masked = false
                )
                Spacer(Modifier.height(20.dp))
                // There are three states for the bottom control. After success it is a disabled
                // button that still keeps its colours. While a request runs it is a spinner with a
                // label. Otherwise it is a button that submits the code by hand.
                if (otpSuccess) {
                    Button(
                        onClick = {},
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                        enabled = false,
                        shape = RoundedCornerShape(28.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = EntryGlassStrong,
                            contentColor = EntryPrimary,
                            disabledContainerColor = EntryGlassStrong,
                            disabledContentColor = EntryPrimary
                        ),
                        border = BorderStroke(1.dp, EntryBorder)
                    ) {
                        Text("تایید شد", style = MaterialTheme.typography.titleMedium)
                    }
                } else if (busy) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = EntryPrimary)
                        Spacer(Modifier.width(12.dp))
                        Text(
                            "در حال تایید…",
                            color = EntryInk,
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                } else {
                    EntryGlassButton("تایید کن", onClick = { submitOtp() })
                }
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The resend button shares the busy flag with verification, so a resend and a
                    // code check cannot overlap.
                    TextButton(
                        onClick = {
                            if (busy) return@TextButton
                            busy = true
                            state.scope.launch(Dispatchers.IO) {
                                // otpRequest reads the phone and e-mail from the holders when it
                                // runs. Its result is handled on Main, where a success increments
                                // otpResendKey.
                                otpRequest(state, phoneState, emailState, busyState, otpResendKeyState, errorState)
                            }
                        },
                        enabled = !busy
                    ) {
                        Text("ارسال دوباره کد", color = EntryPrimary)
                    }
                    Text(
                        if (otpCountdown > 0) {
                            // The seconds are split into minutes and seconds, formatted as two
                            // zero-padded numbers, and passed through DariNumbers.toFa. For
                            // example, 125 becomes 02:05 before conversion.
                            DariNumbers.toFa("%02d:%02d".format(otpCountdown / 60, otpCountdown % 60))
                        } else {
                            "کد منقضی شد"
                        },
                        color = if (otpCountdown > 0) EntryMuted else EntryError,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
            // Step 3 collects the shop details. The kind and province are chosen through the
            // dialogs at the bottom of this function, and the cards only open them.
            3 -> {
                EntryTextField(shopName, { shopName = it }, "نام دکان (ندارد؟ نام خودت)")
                Spacer(Modifier.height(12.dp))
                Card(
                    modifier = Modifier.fillMaxWidth().clickable { showKindPicker = true },
                    shape = RoundedCornerShape(24.dp),
                    colors = CardDefaults.cardColors(containerColor = EntryGlass),
                    border = BorderStroke(1.dp, EntryGlassBorder)
                ) {
                    KindContent(kindState)
                }
                // Only this special kind value shows the free-text field. Choosing another kind
                // hides the field but does not clear kindCustom.
                if (kind == "دیگر (خودش بنویسد)") {
                    Spacer(Modifier.height(12.dp))
                    EntryTextField(kindCustom, { kindCustom = it }, "نوع دکانت را بنویس")
                }
                Spacer(Modifier.height(12.dp))
                Card(
                    modifier = Modifier.fillMaxWidth().clickable { showProvincePicker = true },
                    shape = RoundedCornerShape(24.dp),
                    colors = CardDefaults.cardColors(containerColor = EntryGlass),
                    border = BorderStroke(1.dp, EntryGlassBorder)
                ) {
                    ProvinceContent(provinceState)
                }
                Spacer(Modifier.height(12.dp))
                EntryTextField(area, { area = it }, "ناحیه / ساحه (اختیاری)")
                Spacer(Modifier.height(12.dp))
                Text("حالت کاروبار", color = EntryPrimary, style = MaterialTheme.typography.labelLarge)
                // chunked(2) puts two modes on each row. With five modes the rows hold 2, 2 and 1.
                for (pair in BUSINESS_MODES.chunked(2)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for (m in pair) {
                            Row(
                                modifier = Modifier.clickable { mode = m }.padding(vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                RadioButton(
                                    selected = mode == m,
                                    onClick = { mode = m },
                                    colors = RadioButtonDefaults.colors(
                                        selectedColor = EntryPrimary,
                                        unselectedColor = EntryMuted
                                    )
                                )
                                Text(
                                    m,
                                    color = if (mode == m) EntryPrimary else EntryInk,
                                    style = MaterialTheme.typography.bodyLarge
                                )
                            }
                        }
                    }
                }
                Spacer(Modifier.height(20.dp))
                // The checks run in order: name not blank, kind chosen, then custom text when the
                // special kind is picked. The first one that fails sets the error. Province, area
                // and mode are not checked.
                EntryGoldButton("ادامه", onClick = {
                    if (shopName.isBlank()) {
                        error = "نام دکان را بنویس."
                    } else if (kind.isEmpty()) {
                        error = "نوع دکان را انتخاب کن."
                    } else if (kind == "دیگر (خودش بنویسد)" && kindCustom.isBlank()) {
                        error = "نوع دکانت را بنویس."
                    } else {
                        error = null
                        // Values reach ob only when every check passes; until then they live only
                        // in this screen's state.
                        ob.shopName = shopName
                        ob.shopKind = kind
                        ob.shopKindCustom = kindCustom
                        ob.province = province
                        ob.area = area
                        ob.businessMode = mode
                        step = 4
                    }
                })
            }
            // Step 4 sets the password. When a shop is being adopted, the texts say it opens that
            // shop and will also unlock its old backup.
            4 -> {
                Text(
                    if (adoptedServerId != null) "رمز\u0650 متنی\u200cات — برای ورود به دکان"
                    else "رمز\u0650 متنی\u200cات را انتخاب کن",
                    color = EntryInk,
                    style = MaterialTheme.typography.bodyLarge
                )
                if (adoptedServerId != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "پشتیبان\u0650 قدیمی با رمز\u0650 قبلی باز می\u200cشود.",
                        color = EntryMuted,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    "دست\u200cکم ۸ حرف: حرف + رقم + نماد. مثال: Kabul@11",
                    color = EntryMuted,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(12.dp))
                EntryTextField(
                    password,
                    { password = it },
                    "رمز\u0650 متنی — حرف + رقم + نماد",
                    isPassword = true,
                    style = MaterialTheme.typography.headlineMedium
                )
                // passwordMissing gives the labels of the rules not yet met, and an empty list
                // means the password is strong. The hint appears only once something has been
                // typed.
                val missing = EntryValidation.passwordMissing(password)
                if (password.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        if (missing.isEmpty()) "رمز قوی است."
                        else "هنوز لازم است: " + missing.joinToString("، ") + ".",
                        color = if (missing.isEmpty()) EntryPrimary else EntryMuted,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Spacer(Modifier.height(12.dp))
                EntryTextField(
                    passwordAgain,
                    { passwordAgain = it },
                    "تکرار رمز عبور",
                    isPassword = true,
                    style = MaterialTheme.typography.headlineMedium
                )
                Spacer(Modifier.height(20.dp))
                if (busy) {
                    CircularProgressIndicator(color = EntryPrimary)
                } else {
                    EntryGoldButton(
                        if (adoptedServerId != null) "تمام — «$adoptedName» را باز کن"
                        else "تمام — دکانم را بساز",
                        onClick = {
                            if (busy) return@EntryGoldButton
                            if (!EntryValidation.isValidPassword(password)) {
                                error = "رمز\u0650 متنی باید دست\u200cکم ۸ حرف، با حرف + رقم + نماد باشد."
                            } else if (password != passwordAgain) {
                                error = "دو رمز یکی نیست — دوباره بزن."
                            } else {
                                error = null
                                busy = true
                                ob.password = password
                                state.scope.launch(Dispatchers.IO) {
                                    // The holders are passed in so that submitOnboarding, running
                                    // on IO, can clear busy and show errors on this screen when it
                                    // finishes or fails.
                                    submitOnboarding(state, passwordState, adoptedServerIdState, pendingAdoptState, onDone, busyState, errorState)
                                }
                            }
                        }
                    )
                }
                Spacer(Modifier.height(12.dp))
                // The trial note appears only when a new shop will be created;
                // ShopAfterSignupAction sets a seven-day trial in that case.
                if (adoptedServerId == null) {
                    Text(
                        "۷ روز آزمایشی رایگان با پلن ساده.",
                        color = EntryPrimary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
            // Step 5 lists the account's shops, and tapping one adopts it and jumps to step 4.
            5 -> {
                Text(
                    "این حساب دکان دارد — همان را باز کن؛ بعد پشتیبان\u0650 گوگل را برگردان.",
                    color = EntryInk,
                    style = MaterialTheme.typography.bodyLarge
                )
                Spacer(Modifier.height(16.dp))
                val shops = existingShops
                if (shops != null) {
                    for (i in 0 until shops.length()) {
                        // optJSONObject returns null for entries that are not objects, and those
                        // entries are skipped without a button.
                        val shop = shops.optJSONObject(i) ?: continue
                        Spacer(Modifier.height(8.dp))
                        // Each button captures its own JSONObject. Tapping it runs adoptShop,
                        // which sets pendingAdopt, adoptedServerId and adoptedName and moves to
                        // step 4.
                        EntryGoldButton("باز کردن «${shop.optString("name")}»", onClick = { adoptShop(shop) })
                        Text(
                            shop.optString("kind", "دکان"),
                            color = EntryMuted,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                Spacer(Modifier.height(16.dp))
                // Choosing a new shop drops the list and goes to the details form, leaving the
                // adopt state as it is.
                TextButton(onClick = {
                    existingShops = null
                    step = 3
                }) {
                    Text("دکان تازه بساز", color = EntryPrimary)
                }
            }
            else -> {}
        }
        // Steps 2 to 5 share this footer; step 1 draws its own before returning early.
        if (step != 1) {
            Spacer(Modifier.height(16.dp))
            LegalFooter()
        }
    }

    // query and debouncedQuery are remembered inside this branch. Closing the dialog removes them
    // from the composition, so each opening starts with an empty search.
    if (showKindPicker) {
        var query by remember { mutableStateOf("") }
        var debouncedQuery by remember { mutableStateOf("") }
        // Filter only after typing pauses.
        LaunchedEffect(query) {
            // Each keystroke changes query and restarts the effect, which cancels the pending
            // delay. Only text left alone for 300 ms reaches debouncedQuery.
            delay(300)
            debouncedQuery = query
        }
        AlertDialog(
            onDismissRequest = { showKindPicker = false },
            confirmButton = {
                TextButton(onClick = { showKindPicker = false }) {
                    Text("بستن", color = EntryPrimary)
                }
            },
            title = { Text("نوع دکان") },
            text = {
                Column {
                    EntryTextField(query, { query = it }, "جست\u200cوجو...")
                    LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                        // Groups appear in SHOP_GROUPS order. Types are kept when their group
                        // matches and their name contains the query as a case-sensitive substring.
                        // A group with no matches is left out together with its header, so a query
                        // that hits one group shows one header.
                        for (group in SHOP_GROUPS) {
                            val matches = SHOP_TYPES.filter {
                                it.group == group &&
                                    (debouncedQuery.isEmpty() || it.name.contains(debouncedQuery))
                            }
                            if (matches.isNotEmpty()) {
                                item {
                                    Text(
                                        group,
                                        modifier = Modifier.padding(top = 8.dp),
                                        color = EntryPrimary,
                                        style = MaterialTheme.typography.labelLarge
                                    )
                                }
                                items(matches) { type ->
                                    Text(
                                        type.name,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable {
                                                // Picking a type writes kind, which the card on step
                                                // 3 shows, and closes the dialog.
                                                kind = type.name
                                                showKindPicker = false
                                            }
                                            .padding(vertical = 12.dp),
                                        color = if (kind == type.name) EntryPrimary else EntryInk,
                                        style = MaterialTheme.typography.bodyLarge
                                    )
                                }
                            }
                        }
                    }
                }
            },
            shape = RoundedCornerShape(24.dp),
            containerColor = EntryGlassStrong,
            titleContentColor = EntryInk,
            textContentColor = EntryInk
        )
    }

    // The province dialog has no search and lists PROVINCES in their given order.
    if (showProvincePicker) {
        AlertDialog(
            onDismissRequest = { showProvincePicker = false },
            confirmButton = {
                TextButton(onClick = { showProvincePicker = false }) {
                    Text("بستن", color = EntryPrimary)
                }
            },
            title = { Text("ولایت") },
            text = {
                LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                    items(PROVINCES) { p ->
                        Text(
                            p,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    province = p
                                    showProvincePicker = false
                                }
                                .padding(vertical = 12.dp),
                            color = if (province == p) EntryPrimary else EntryInk,
                            style = MaterialTheme.typography.bodyLarge
                        )
                    }
                }
            },
            shape = RoundedCornerShape(24.dp),
            containerColor = EntryGlassStrong,
            titleContentColor = EntryInk,
            textContentColor = EntryInk
        )
    }
}

/**
 * The checks run in order: name, Afghan mobile format, e-mail format, then a Gmail-only rule. The
 * first failure sets the message and stops. Only when all pass are the values copied into ob and a
 * code requested.
 */
private fun sendEmailCode(
    ob: OnboardingData,
    state: AppState,
    busyState: MutableState<Boolean>,
    nameState: MutableState<String>,
    errorState: MutableState<String?>,
    phoneState: MutableState<String>,
    emailState: MutableState<String>,
    stepState: MutableState<Int>,
) {
    var busy by busyState
    val name by nameState
    var error by errorState
    val phone by phoneState
    val email by emailState
    // The busy guard matches the spinner shown while busy, so a second request cannot start.
    if (busy) return
    if (name.isBlank()) {
        error = "نامت را بنویس."
        return
    }
    if (!EntryValidation.isValidAfghanMobile(phone)) {
        error = "شماره درست نیست — با 07 شروع شود، ۱۰ رقم."
        return
    }
    if (!EntryValidation.isValidEmailFormat(email)) {
        error = "ایمیل درست نیست."
        return
    }
    if (!EntryValidation.isGmailAddress(email)) {
        error = "فقط ایمیل جیمیل قبول است — gmail.com یا googlemail.com."
        return
    }
    error = null
    busy = true
    ob.ownerName = name
    ob.phone = phone
    ob.email = email
    // The request runs on IO. handleSendEmailCodeResult then clears busy on Main, and either moves
    // to step 2 or shows the server's message.
    state.scope.launch(Dispatchers.IO) {
        val r = state.api.otpRequest(phone, email)
        withContext(Dispatchers.Main) { handleSendEmailCodeResult(r, busyState, stepState, errorState) }
    }
}

/** Email-code data step — name + phone + email + "send code". */
private class OnboardingFormFields(
    private val data: OnboardingData,
    private val state: AppState,
    private val name: MutableState<String>,
    private val phone: MutableState<String>,
    private val email: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val step: MutableState<Int>,
) {
    /**
     * Content is declared as a ColumnScope extension inside the class. The screen calls it through
     * with(...) inside the column that EmailFormContainer provides.
     */
    @Composable
    fun ColumnScope.Content() {
        Spacer(Modifier.height(16.dp))
        EntryTextField(name.value, { name.value = it }, "نام")
        Spacer(Modifier.height(12.dp))
        EntryTextField(
            phone.value,
            { v -> phone.value = v.filter { it.isDigit() }.take(10) },
            "شماره تلفن (07…، ۱۰ رقم)",
            isNumeric = true,
        )
        Spacer(Modifier.height(12.dp))
        EntryTextField(
            email.value,
            { v ->
                email.value =
                    v.trim()
            },
            "ایمیل (فقط جیمیل — کد به همین می\u200cرود)"
        )
        Spacer(Modifier.height(20.dp))
        if (busy.value) {
            CircularProgressIndicator(color = EntryPrimary)
        } else {
            // The button hands over the holders rather than their values, so the code request can
            // change busy, error and step afterwards.
            EntryGoldButton("کد را بفرست", {
                sendEmailCode(data, state, busy, name, error, phone, email, step)
            })
        }
    }
}

/**
 * A group header for lazy lists, styled like the headers in the kind picker but with titleMedium
 * and extra spacing.
 */
@Composable
internal fun LazyItemScope.OnboardingGroupTitle(group: String) {
    Text(
        text = group,
        color = EntryPrimary,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp)
    )
}

/**
 * The card shows a label, the chosen kind or a prompt when it is empty, and a note that the kind
 * cannot be changed after sign-up.
 */
@Composable
private fun ColumnScope.KindContent(kind: MutableState<String>) {
    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "نوع دکان",
            style = MaterialTheme.typography.labelLarge,
            color = EntryPrimary
        )
        // ifEmpty shows the prompt text only while no kind has been chosen.
        Text(
            text = kind.value.ifEmpty { "انتخاب کن" },
            style = MaterialTheme.typography.bodyLarge,
            color = EntryInk
        )
        Text(
            text = "بعد از ثبت‌نام عوض نمی‌شود.",
            style = MaterialTheme.typography.bodySmall,
            color = EntryMuted
        )
    }
}

/**
 * The card shows a label and province.value as it stands; unlike the kind card, it has no prompt
 * for an empty value.
 */
@Composable
private fun ColumnScope.ProvinceContent(province: MutableState<String>) {
    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "ولایت",
            style = MaterialTheme.typography.labelLarge,
            color = EntryPrimary
        )
        Text(
            text = province.value,
            style = MaterialTheme.typography.bodyLarge,
            color = EntryInk
        )
    }
}

/**
 * Draws the shop type at idx, highlighted when it equals the current kind. Tapping it writes the
 * kind and closes the picker through the holders. idx must be a valid index into sortedTypes.
 */
@Composable
internal fun LazyItemScope.ShopTypeItem(
    sortedTypes: List<ShopType>,
    idx: Int,
    kind: MutableState<String>,
    showKindPicker: MutableState<Boolean>
) {
    val t = sortedTypes[idx]
    Text(
        text = t.name,
        color = if (kind.value == t.name) EntryPrimary else EntryInk,
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                kind.value = t.name
                showKindPicker.value = false
            }
            .padding(vertical = 10.dp)
    )
}

// Maps an item index to the key of the shop type at that index.
class ShopTypeItemKeyAt(
    private val key: (ShopType) -> Any,
    private val sortedTypes: List<ShopType>
) : (Int) -> Any {
    /**
     * The key comes from the given function applied to the type at this index; an index outside
     * sortedTypes throws.
     */
    override fun invoke(it: Int): Any {
        return key(sortedTypes[it])
    }
}

// Maps an item index to the content type of the shop type at that index.
class ShopTypeItemContentTypeAt(
    private val contentType: (ShopType) -> Any?,
    private val sortedTypes: List<ShopType>
) : (Int) -> Any? {
    /**
     * The given function decides the content type, which may be null.
     */
    override fun invoke(it: Int): Any? {
        return contentType(sortedTypes[it])
    }
}

// Default content type of the lazy items: null for every item.
object ShopTypeItemNullContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}

/**
 * Draws the province at idx, highlighted when it is the current one. Tapping it writes the
 * province and closes the picker through the holders.
 */
@Composable
internal fun LazyItemScope.ProvinceItem(
    provinces: List<String>,
    idx: Int,
    province: MutableState<String>,
    showProvincePicker: MutableState<Boolean>
) {
    val p = provinces[idx]
    Text(
        text = p,
        color = if (province.value == p) EntryPrimary else EntryInk,
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                province.value = p
                showProvincePicker.value = false
            }
            .padding(vertical = 10.dp)
    )
}

// Maps an item index to the key of the province at that index.
class ProvinceItemKeyAt(
    private val key: (String) -> Any,
    private val provinces: List<String>
) : (Int) -> Any {
    /**
     * The key comes from the given function applied to the province at this index; an index
     * outside provinces throws.
     */
    override fun invoke(it: Int): Any {
        return key(provinces[it])
    }
}

// Maps an item index to the content type of the province at that index.
class ProvinceItemContentTypeAt(
    private val contentType: (String) -> Any?,
    private val provinces: List<String>
) : (Int) -> Any? {
    /**
     * The given function decides the content type, which may be null.
     */
    override fun invoke(it: Int): Any? {
        return contentType(provinces[it])
    }
}

// Default content type of the lazy items: null for every item.
object ProvinceItemNullContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}

/**
 * This gives the same result as the inline branch in submitOtp, written against holders. busy is
 * cleared first; a success stores the verify result before raising the success flag. A failure
 * sets the message, bumps the shake key and marks the boxes as wrong.
 */
internal fun handleSubmitOtpResult(
    result: ApiResult<MalyaarApi.VerifyOut>,
    busy: MutableState<Boolean>,
    pendingOtpOk: MutableState<MalyaarApi.VerifyOut?>,
    otpSuccess: MutableState<Boolean>,
    error: MutableState<String?>,
    otpShakeKey: MutableState<Int>,
    otpError: MutableState<Boolean>,
) {
    busy.value = false
    when (result) {
        is ApiResult.Ok -> {
            pendingOtpOk.value = result.value
            otpSuccess.value = true
        }
        is ApiResult.Fail -> {
            error.value = result.messageFa
            otpShakeKey.value++
            otpError.value = true
        }
    }
}

/**
 * busy is cleared on both outcomes. A success moves to step 2 and ignores the string it carries,
 * while a failure shows the server's message.
 */
internal fun handleSendEmailCodeResult(
    result: ApiResult<String>,
    busy: MutableState<Boolean>,
    step: MutableState<Int>,
    error: MutableState<String?>,
) {
    busy.value = false
    when (result) {
        is ApiResult.Ok -> step.value = 2
        is ApiResult.Fail -> error.value = result.messageFa
    }
}

/**
 * The phone and e-mail are read from the holders at call time on the IO coroutine. The result is
 * then handled on Main.
 */
private suspend fun otpRequest(state: AppState, phone: MutableState<String>, email: MutableState<String>, busy: MutableState<Boolean>, otpResendKey: MutableState<Int>, error: MutableState<String?>) {
    val r = state.api.otpRequest(phone.value, email.value)
    withContext(Dispatchers.Main) { handleOtpResendResult(r, busy, otpResendKey, error) }
}

/**
 * The error slot is used both ways. A success shows a sent-again notice and bumps otpResendKey,
 * which restarts the countdown. A failure shows the server's message.
 */
internal fun handleOtpResendResult(
    r: ApiResult<String>,
    busy: MutableState<Boolean>,
    otpResendKey: MutableState<Int>,
    error: MutableState<String?>
) {
    busy.value = false
    error.value = when (r) {
        is ApiResult.Ok -> {
            otpResendKey.value++
            "کد تازه فرستاده شد."
        }
        is ApiResult.Fail -> r.messageFa
    }
}

/**
 * Steps run in order: set the password on the server, then unlock locally with it, then create or
 * adopt the shop, then finish. If the server rejects the password, busy is cleared, the message
 * shown and nothing else runs.
 */
internal suspend fun submitOnboarding(
    state: AppState,
    password: MutableState<String>,
    adoptedServerId: MutableState<Long?>,
    pendingAdopt: MutableState<JSONObject?>,
    onDone: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // On success the password is already held by the server before savePassword uses it to unlock
    // the local database.
    when (val pRes = state.api.passwordSet(password.value)) {
        is ApiResult.Ok -> withContext(Dispatchers.Main) {
            savePassword(state, password)
        }
        is ApiResult.Fail -> {
            withContext(Dispatchers.Main) { busy.value = false; error.value = pRes.messageFa }
            return
        }
    }
    if (adoptedServerId.value == null) {
        withContext(Dispatchers.Main) {
            // The callback ignores both of its arguments. busy stays true, with the spinner
            // showing, until shop creation reports back; then auth is marked unlocked and onDone
            // runs.
            state.createShopAfterSignup { _, _ ->
                busy.value = false
                state.authUnlocked = true
                onDone()
            }
        }
        // This return keeps the new-shop path from reaching the adopt branch below.
        return
    }
    // On the adopt path the local copy is inserted on the IO coroutine, and then loaded into state
    // on Main.
    val adoptedObj = pendingAdopt.value
    // If no raw shop is pending, no local copy is made, yet finishAuth below still marks auth
    // unlocked and calls onDone.
    if (adoptedObj != null) {
        val localShopId = adoptShop(state, adoptedObj)
        withContext(Dispatchers.Main) { loadShop(state, localShopId) }
    }
    withContext(Dispatchers.Main) { finishAuth(state, onDone, busy) }
}

/** The local copy of an existing shop of the account, with its shelves and envelopes; returns its local id. */
internal fun adoptShop(state: AppState, adoptedObj: JSONObject): Long {
    // Missing fields fall back to defaults: optLong gives 0 for the id, optString gives an empty
    // string for name and owner, and kind and agent name take the given fallback texts.
    val localShopId = state.db.insertShop(Shop(
        serverId = adoptedObj.optLong("id"),
        name = adoptedObj.optString("name"),
        kind = adoptedObj.optString("kind", "دکان"),
        agentName = adoptedObj.optString("agent_name", "حساب\u200cدار"),
        ownerName = adoptedObj.optString("owner_name"),
    ))
    // Shelves and envelopes are seeded only after the insert, because both need the new local shop
    // id.
    state.db.seedShelves(localShopId)
    state.db.seedEnvelopes(localShopId)
    return localShopId
}

/**
 * An invokable step that puts the created shop into state, sets the trial, and reports success to
 * onDone. error.element is read at invoke time, so any value written into the ref before then is
 * passed along.
 */
internal class ShopAfterSignupAction(
    private val state: AppState,
    private val created: Shop,
    private val onDone: (Boolean, String) -> Unit,
    private val error: Ref.ObjectRef<String>
) {
    operator fun invoke() {
        state.updateShop(created)
        // a new shop starts a 7-day trial on the simple plan
        state.trialDaysLeft = 7
        onDone(true, error.element)
    }
}

/** The server holds the password now: it is also the key the local database is opened with. */
private suspend fun savePassword(state: AppState, password: MutableState<String>) {
    // The flag is set before the unlock, so it is already true while the database is being opened.
    state.secure.hasServerPassword = true
    unlockWithPassword(state, password)
}

/**
 * Reads the holder's value at call time and passes the plain string to state.unlockWithPassword.
 */
private suspend fun unlockWithPassword(state: AppState, password: MutableState<String>) {
    state.unlockWithPassword(password.value)
}

/**
 * This is the same ending as the new-shop callback in submitOnboarding: clear busy, mark auth
 * unlocked, then leave through onDone.
 */
private suspend fun finishAuth(state: AppState, onDone: () -> Unit, busy: MutableState<Boolean>) {
    busy.value = false
    state.authUnlocked = true
    onDone()
}

/**
 * Loads the shop row just inserted and makes it the current shop in state.
 */
private suspend fun loadShop(state: AppState, localId: Long) {
    // The !! throws when no row exists for localId. Here the id comes straight from insertShop in
    // adoptShop.
    val s = state.db.getShop(localId)!!
    state.updateShop(s)
}
