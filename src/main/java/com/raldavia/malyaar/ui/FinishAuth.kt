package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState

private suspend fun finishAuth(state: AppState, onDone: () -> Unit, busy: MutableState<Boolean>) {
    // busy is cleared before onDone runs, on the caller's dispatcher.
    busy.value = false
    state.authUnlocked = true
    onDone()
}
