package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.net.ApiResult

internal fun applyChangePasswordResult(
  result: ApiResult<String>,
  state: AppState,
  busy: MutableState<Boolean>,
  oldPassword: MutableState<String>,
  newPassword: MutableState<String>,
  newPasswordAgain: MutableState<String>,
  done: MutableState<String>,
  error: MutableState<String>,
) {
  busy.value = false
  // The server password changes before the local database is re-locked. If re-locking fails, the
  // server already holds the new password while the phone keeps the old one.
  when (result) {
    is ApiResult.Ok ->
      if (state.changePassword(oldPassword.value, newPassword.value)) {
        oldPassword.value = ""
        newPassword.value = ""
        newPasswordAgain.value = ""
        done.value =
          "رمز عوض شد. دیتابیسِ گوشی هم با رمزِ تازه قفل شد — داده\u200cات سر جایش ماند. بکاپ\u200cهای قدیمی\u200cات هنوز با رمزِ قبلی باز می\u200cشوند."
      } else {
        error.value =
          "رمز روی سرور عوض شد ولی دیتابیسِ گوشی با رمزِ تازه قفل نشد — رمزِ گوشی هنوز همان قبلی است؛ دوباره بگو."
      }
    is ApiResult.Fail -> error.value = result.messageFa
  }
}
