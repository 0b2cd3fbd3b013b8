package com.raldavia.malyaar.ui

internal class MigratePasswordResultAction(
    private val onResult: (AppState.MigrateResult) -> Unit,
    private val result: AppState.MigrateResult
) {
    operator fun invoke() {
        // Forwards the captured result unchanged to the callback on each invocation.
        onResult(result)
    }
}
