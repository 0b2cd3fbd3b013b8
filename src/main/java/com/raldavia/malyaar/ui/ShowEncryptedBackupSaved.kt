package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState

// The encrypted backup was saved and can only be opened with the user's password.
private fun showEncryptedBackupSaved(
    backupBusy: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    // Ends the busy state; the fixed text names no file or location.
    backupBusy.value = false
    message.value =
        "\u067e\u0634\u062a\u06cc\u0628\u0627\u0646 \u0631\u0645\u0632\u0646\u06af\u0627\u0631\u06cc\u200c\u0634\u062f\u0647 \u0630\u062e\u06cc\u0631\u0647 \u0634\u062f \u2014 \u0641\u0642\u0637 \u0628\u0627 \u0631\u0645\u0632\u062a \u0628\u0627\u0632 \u0645\u06cc\u200c\u0634\u0648\u062f."
}
