package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.net.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitChoosePassword(
  state: AppState,
  password: MutableState<String>,
  onDone: () -> Unit,
  busy: MutableState<Boolean>,
  error: MutableState<String>,
) {
  // Unlike the change flow, no old password is sent. Both branches apply their result on the main
  // dispatcher, and both clear busy.
  val result = state.api.passwordSet(password.value)
  when (result) {
    is ApiResult.Ok ->
      withContext(Dispatchers.Main) { applyChoosePasswordSuccess(state, onDone, busy, password) }
    is ApiResult.Fail ->
      withContext(Dispatchers.Main) { applyChoosePasswordFailure(result, busy, error) }
  }
}
