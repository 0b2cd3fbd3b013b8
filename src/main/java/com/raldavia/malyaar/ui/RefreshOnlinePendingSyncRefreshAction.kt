package com.raldavia.malyaar.ui

internal class RefreshOnlinePendingSyncRefreshAction(
    private val state: AppState
) {
    operator fun invoke() {
        // Same recount as RefreshOnlinePendingSyncAction; the count always comes from db.
        state.pendingSync = state.db.pendingSyncCount()
    }
}
