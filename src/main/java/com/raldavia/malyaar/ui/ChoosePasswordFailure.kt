package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.net.ApiResult

internal fun applyChoosePasswordFailure(
  result: ApiResult<String>,
  busy: MutableState<Boolean>,
  error: MutableState<String>,
) {
  busy.value = false
  // Only a Fail may be passed here, because an Ok result makes this cast throw.
  error.value = (result as ApiResult.Fail).messageFa
}
