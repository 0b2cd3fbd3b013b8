package com.raldavia.malyaar.ui

internal class ResetPasswordFailureAction(
    private val onDone: (Boolean, String) -> Unit,
    private val e: Exception
) {
    operator fun invoke() {
        // Fixed failure text plus e.message in parentheses; a null message shows as "null".
        onDone(false, "\u0631\u0645\u0632 \u062a\u0627\u0632\u0647 \u0646\u0634\u062f \u2014 \u062f\u06cc\u062a\u0627\u0628\u06cc\u0633 \u0628\u0627 \u0631\u0645\u0632\u0650 \u0642\u0628\u0644\u06cc \u0633\u0631 \u062c\u0627\u06cc\u0634 \u0627\u0633\u062a. (${e.message})")
    }
}
