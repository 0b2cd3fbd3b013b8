package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState

internal fun applyChoosePasswordSuccess(
  state: AppState,
  onDone: () -> Unit,
  busy: MutableState<Boolean>,
  password: MutableState<String>,
) {
  busy.value = false
  // The flag is set before unlocking, and onDone runs only after the unlock.
  state.secure.hasServerPassword = true
  state.unlockWithPassword(password.value)
  onDone()
}
