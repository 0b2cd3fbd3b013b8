package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState

private suspend fun unlockWithPassword(state: AppState, password: MutableState<String>) {
    // Password is read once here; later edits don't reach this call.
    state.unlockWithPassword(password.value)
}
