package com.raldavia.malyaar.ui

internal class RefreshOnlineFlagAction(
    private val state: AppState,
    private val on: Boolean
) {
    operator fun invoke() {
        // Overwrites the online flag with the value captured at construction.
        state.online = on
    }
}
