package com.raldavia.malyaar.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.util.EntryValidation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Two-step reset. Step 1 asks for a code for the phone. Step 2 sends the code and new password,
 * re-wraps the key, logs in, unseals the key, and only then calls onDone.
 */
@Composable
private fun ForgotPasswordScreen(
    state: AppState,
    onBack: () -> Unit,
    onDone: () -> Unit,
) {
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    // Only 1 and 2 are used. 1 shows the phone field and 2 shows the code and password fields.
    val step = remember { mutableStateOf(1) }
    // Set on the caller's thread before any launch, so a second tap or IME action returns at the
    // guard. Every failure path clears it.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Empty until login succeeds, then holds the session token read by unsealKeyAfterLogin.
    val done = remember { mutableStateOf("") }

    fun sendCode() {
        if (busy.value) return
        if (!EntryValidation.isValidAfghanMobile(phone.value)) {
            error.value = "شمارهٔ موبایل افغانستان را درست بده (۰۷…)."
            return
        }
        // Busy must be true before the coroutine starts, or a quick second tap would send a second
        // request.
        error.value = null; busy.value = true
        // Network runs on IO, and every state write hops back to Main.
        state.scope.launch(Dispatchers.IO) {
            when (val r = state.api.passwordForgot(phone.value)) {
                is ApiResult.Ok -> withContext(Dispatchers.Main) {
                    busy.value = false
                    step.value = 2
                    error.value = null
                }
                is ApiResult.Fail -> withContext(Dispatchers.Main) {
                    busy.value = false
                    error.value = r.message
                }
            }
        }
    }

    fun submitReset() {
        if (busy.value) return
        // \d matches only ASCII 0-9 here, so "123456" passes while six digits from another script,
        // or five or seven digits, fail.
        if (!Regex("^\\d{6}$").matches(code.value)) {
            error.value = "کد ۶ رقم باشد."
            return
        }
        if (!EntryValidation.isValidPassword(newPassword.value)) {
            error.value =
                "رمزِ تازه باید دست‌کم ۸ حرف، با حرف + رقم + نماد باشد."
            return
        }
        // Compared only after the strength check, so a weak password reports that message first.
        if (newPassword.value != confirm.value) {
            error.value = "دو رمز تازه یکی نیست — دوباره بزن."
            return
        }
        error.value = null; busy.value = true
        state.scope.launch(Dispatchers.IO) {
            // Reuses the phone from step 1. Step 2 has no phone field, so it cannot change between
            // steps.
            when (val r = state.api.passwordReset(phone.value, code.value, newPassword.value)) {
                is ApiResult.Ok -> {
                    // Re-wrap the stored key with the new password using the blob the server returned.
                    val pwd = newPassword.value
                    val blob = r.value.wrappedKeyBlob
                    // The key must be re-wrapped before logging in. On failure busy is cleared and
                    // no login is tried.
                    state.resetPasswordWithRecovery(pwd, blob) { ok, msg ->
                        if (!ok) {
                            busy.value = false
                            error.value = msg
                            return@resetPasswordWithRecovery
                        }
                        // Logs in with the password just set, so success here confirms the reset
                        // took effect server-side.
                        state.scope.launch(Dispatchers.IO) {
                            when (val login = state.api.login(phone.value, newPassword.value)) {
                                is ApiResult.Ok -> {
                                    withContext(Dispatchers.Main) {
                                        // Stored on Main before unsealing, which reads it back
                                        // from done.
                                        done.value = login.value.token
                                        state.registerFcmWithServer()
                                    }
                                    withContext(Dispatchers.IO) {
                                        // False leaves the user on this screen with busy cleared,
                                        // even though the password already changed.
                                        val drained = state.unsealKeyAfterLogin(done.value)
                                        if (drained) {
                                            withContext(Dispatchers.Main) {
                                                // Marked syncing before loading so the backup status
                                                // shows progress while data arrives.
                                                state.backupStatus.value = "syncing"
                                                state.loadClassifiedFromServer()
                                                // Reached only after reset, re-wrap, login and
                                                // unseal all succeed.
                                                onDone()
                                            }
                                        } else {
                                            withContext(Dispatchers.Main) {
                                                busy.value = false
                                                error.value =
                                                    "کلید بازیابی نشد — بار دیگر تلاش کن."
                                            }
                                        }
                                    }
                                }
                                is ApiResult.Fail -> launch(Dispatchers.Main) {
                                    busy.value = false
                                    // The reset has already succeeded, so the message tells the
                                    // user the password changed despite the login error.
                                    error.value = "رمز عوض شد؛ خطای ورود: ${login.message}"
                                }
                            }
                        }
                    }
                }
                is ApiResult.Fail -> withContext(Dispatchers.Main) {
                    busy.value = false
                    error.value = r.message
                }
            }
        }
    }

    Surface(color = Ink, modifier = Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(Dimens.Lg),
        ) {
            Spacer(Modifier.height(Dimens.Md))
            Text(
                "فراموشی رمز",
                color = Ink6,
                fontSize = Type.Display,
                fontWeight = FontWeight.Black,
            )
            Spacer(Modifier.height(Dimens.Xs))
            Text(
                if (step.value == 1) {
                    "شمارهٔ موبایلت را بده — یک کد یک‌بار مصرف برایت می‌فرستیم."
                } else {
                    "کد ۶ رقمی که رسید را همراه با رمز تازه وارد کن."
                },
                color = Ink5,
                fontSize = Type.Body,
            )
            Spacer(Modifier.height(Dimens.Xl))
            if (step.value == 1) {
                Field("موبایل", phone, ImeAction.Done, { sendCode() })
            } else {
                // The no-op action means pressing Next here submits nothing.
                Field("کد ۶ رقمی", code, ImeAction.Next, { }, KeyboardType.Number)
                Spacer(Modifier.height(Dimens.Md))
                Field(
                    "رمزِ تازه",
                    newPassword,
                    ImeAction.Next,
                    { },
                    KeyboardType.Password,
                    secure = true,
                )
                Spacer(Modifier.height(Dimens.Md))
                Field(
                    "تکرار رمزِ تازه",
                    confirm,
                    ImeAction.Done,
                    { submitReset() },
                    KeyboardType.Password,
                    secure = true,
                )
            }
            ErrorLine(error.value)
            Spacer(Modifier.height(Dimens.Xl))
            // The button stays enabled while busy. The busy guard in sendCode and submitReset
            // ignores repeat taps.
            PrimaryButton(
                label = if (busy.value) {
                    "..."
                } else {
                    if (step.value == 1) "ارسال کد" else "بازنشانی"
                },
                onClick = {
                    if (step.value == 1) sendCode() else submitReset()
                },
            )
            if (step.value == 2) {
                Spacer(Modifier.height(Dimens.Md))
                Text(
                    "تا ۱۰ دقیقه اعتبار دارد و یک‌بار مصرف است",
                    color = Ink5,
                    fontSize = Type.Caption,
                    modifier =
                    Modifier
                        .fillMaxWidth()
                        .clickable { error.value = ""; step.value = 1; code.value = "" },
                )
            }
            Spacer(Modifier.height(Dimens.Md))
            Text(
                "← برگشت",
                color = Ink5,
                fontSize = Type.Caption,
                modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable { onBack() },
            )
        }
    }
}

@Composable
private fun Field(
    label: String,
    text: MutableState<String>,
    ime: ImeAction,
    onImeAction: () -> Unit,
    keyboard: KeyboardType = KeyboardType.Text,
    secure: Boolean = false,
) {
    Text(label, color = Ink6, fontSize = Type.Body, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(Dimens.Xs))
    TextField(
        value = text.value,
        onValueChange = { v -> text.value = v },
        singleLine = true,
        visualTransformation =
        if (secure && keyboard == KeyboardType.NumberPassword && text.value.length > 4) {
            // Each character becomes one bullet, so lengths match and OffsetMapping.Identity keeps
            // cursor offsets valid.
            VisualTransformation { txt ->
                val masked = "•".repeat(txt.text.length)
                TransformedText(AnnotatedString(masked), OffsetMapping.Identity)
            }
        } else {
            if (secure) PasswordVisualTransformation() else VisualTransformation.None
        },
        keyboardOptions = KeyboardOptions(imeAction = ime, keyboardType = keyboard),
        keyboardActions =
        KeyboardActions(
            onDone = { onImeAction() },
            onNext = { onImeAction() },
        ),
        textStyle = TextStyle(color = Ink6, fontSize = Type.Body),
        modifier = Modifier.fillMaxWidth(),
        colors =
        TextFieldDefaults.colors(
            focusedContainerColor = Slate,
            unfocusedContainerColor = Slate,
            disabledContainerColor = Slate,
            focusedTextColor = Ink6,
            unfocusedTextColor = Ink6,
            cursorColor = WarnGold,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent,
        ),
        shape = Shapes.Input,
    )
}

@Composable
private fun ErrorLine(msg: String?) {
    // Null and empty both render nothing, including the spacer, so the layout collapses when there
    // is no error.
    if (msg.isNullOrEmpty()) return
    Spacer(Modifier.height(Dimens.Sm))
    Text(
        msg,
        color = AlertRed,
        fontSize = Type.Bubble,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
private fun PrimaryButton(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 52.dp),
        shape = Shapes.Input,
        colors =
        ButtonDefaults.buttonColors(
            containerColor = WarnGold,
            contentColor = Ink,
            disabledContainerColor = WarnGold.copy(alpha = 0.4f),
        ),
    ) {
        Text(label, fontSize = Type.BodyLarge, fontWeight = FontWeight.Black)
    }
}
