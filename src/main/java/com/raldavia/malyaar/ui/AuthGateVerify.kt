package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.net.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun verifyAuthGate(
  state: AppState,
  password: MutableState<String>,
  busy: MutableState<Boolean>,
  error: MutableState<String?>,
) {
  // The server is only asked when the local check fails.
  val ok =
    state.verifyPasswordLocal(password.value) ||
      state.api.passwordCheck(password.value) is ApiResult.Ok
  // UI state is written on the main dispatcher. Any non-Ok server result counts as a wrong
  // password.
  withContext(Dispatchers.Main) { applyAuthGateResult(ok, state, busy, error) }
}
