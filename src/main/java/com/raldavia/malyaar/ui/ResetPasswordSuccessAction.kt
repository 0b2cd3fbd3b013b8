package com.raldavia.malyaar.ui

internal class ResetPasswordSuccessAction(
    private val onDone: (Boolean, String) -> Unit
) {
    operator fun invoke() {
        // Always reports success with a fixed message; nothing from the reset outcome is passed
        // through.
        onDone(
            true,
            "\u0631\u0645\u0632 \u062a\u0627\u0632\u0647 \u06af\u0630\u0627\u0634\u062a\u0647 \u0634\u062f \u2014 \u0647\u0645\u0647\u0654 \u062f\u0627\u062f\u0647\u200c\u0627\u062a \u0633\u0631 \u062c\u0627\u06cc\u0634 \u0627\u0633\u062a\u061b \u0647\u06cc\u0686 \u0686\u06cc\u0632\u06cc\u060c \u062d\u062a\u0627 \u0647\u0645\u06af\u0627\u0645\u200c\u0646\u0634\u062f\u0647\u060c \u067e\u0627\u06a9 \u0646\u0634\u062f."
        )
    }
}
