package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.net.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun otpRequest(state: AppState, phone: MutableState<String>, email: MutableState<String>, busy: MutableState<Boolean>, otpResendKey: MutableState<Int>, error: MutableState<String?>) {
    val r = state.api.otpRequest(phone.value, email.value)
    // UI state is written only on the main dispatcher; the network call above runs on the caller's
    // context.
    withContext(Dispatchers.Main) {
        busy.value = false
        if (r is ApiResult.Ok) {
            // The key changes only on success, and the old error is cleared with it.
            otpResendKey.value++
            error.value = null
        } else if (r is ApiResult.Err.Http && r.code == 429) {
            error.value = "لطفاً کمی بعد دوباره تلاش کنید"
        } else if (r is ApiResult.Err.Http && r.code == 400) {
            // A server body is capped at 300 characters; a null body falls back to a fixed
            // message.
            error.value = (r.body ?: "ایمیل معتبر وارد کنید").take(300)
        } else if (r is ApiResult.Err.Http) {
            error.value = (r.body ?: "خطا").take(300)
        } else if (r is ApiResult.Err.Network) {
            error.value = "خطای شبکه؛ دوباره تلاش کنید"
        } else {
            error.value = "خطا"
        }
    }
}
