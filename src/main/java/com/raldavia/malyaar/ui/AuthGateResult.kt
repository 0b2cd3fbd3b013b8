package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState

/**
 * Busy is cleared on both outcomes, so the gate can be tried again.
 */
internal fun applyAuthGateResult(
  ok: Boolean,
  state: AppState,
  busy: MutableState<Boolean>,
  error: MutableState<String?>,
) {
  busy.value = false
  if (ok) {
    error.value = null
    state.onAuthGateSuccess()
  } else {
    error.value = "رمز اشتباه است — دوباره بزن."
  }
}
