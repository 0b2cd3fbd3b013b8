package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitChangePassword(
  state: AppState,
  newPassword: MutableState<String>,
  oldPassword: MutableState<String>,
  busy: MutableState<Boolean>,
  newPasswordAgain: MutableState<String>,
  done: MutableState<String>,
  error: MutableState<String>,
) {
  // The new password goes first and the old one second. Busy stays set until the result is applied
  // on the main dispatcher.
  val result = state.api.passwordSet(newPassword.value, oldPassword.value)
  withContext(Dispatchers.Main) {
    applyChangePasswordResult(
      result,
      state,
      busy,
      oldPassword,
      newPassword,
      newPasswordAgain,
      done,
      error,
    )
  }
}
