package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.util.EntryValidation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Validates the change-password form: checks the current and new passwords and
// starts the update in the background when every check passes.
private fun validateAndSubmitPasswordChange(
        app: AppState,
        busy: MutableState<Boolean>,
        current: MutableState<String>,
        err: MutableState<String?>,
        newPwd: MutableState<String>,
        confirm: MutableState<String>,
        newPwdErr: MutableState<String?>
) {
    if (busy.value) return
    // Checks run in order, and only the first failure sets err.
    when {
        current.value.isEmpty() -> err.value = "رمزِ فعلی را بده."
        !EntryValidation.isValidPassword(newPwd.value) -> {
            err.value = "رمزِ تازه باید دست\u200cکم ۸ حرف، با حرف + رقم + نماد باشد."
        }
        newPwd.value != confirm.value -> {
            err.value = "دو رمزِ تازه یکی نیست — دوباره بزن."
        }
        // Reached only once both new entries match, so one comparison covers both.
        newPwd.value == current.value -> {
            err.value = "رمزِ تازه با رمزِ فعلی یکی است."
        }
        else -> {
            // Both errors are cleared only when every check passes.
            err.value = null
            newPwdErr.value = null
            // Set before launching so a second tap during the update returns at the busy check.
            busy.value = true
            app.scope.launch(Dispatchers.IO) {
                changePasswordJob(
                        app,
                        newPwd,
                        current,
                        busy,
                        confirm,
                        newPwdErr,
                        err
                )
            }
        }
    }
}
