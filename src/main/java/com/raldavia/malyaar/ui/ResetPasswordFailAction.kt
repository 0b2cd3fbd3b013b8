package com.raldavia.malyaar.ui

internal class ResetPasswordFailAction(
    private val onDone: (Boolean, String) -> Unit,
    private val msg: String
) {
    operator fun invoke() {
        // Reports failure with the caller's message as is, unlike ResetPasswordFailureAction.
        onDone(false, msg)
    }
}
