package com.raldavia.malyaar.ui

internal class RefreshOnlinePendingSyncAction(
    private val state: AppState
) {
    operator fun invoke() {
        // Recounts from db each time rather than adjusting the old count.
        state.pendingSync = state.db.pendingSyncCount()
    }
}
