package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState

// Tells the user the server backup will run once the device is online; local data stays safe.
private fun showBackupSuccess(backupBusy: MutableState<Boolean>, message: MutableState<String?>) {
    // Ends the busy state even though, per the message, the server backup itself is still pending.
    backupBusy.value = false
    message.value =
        "\u067e\u0634\u062a\u06cc\u0628\u0627\u0646 \u0633\u0631\u0648\u0631 \u0648\u0642\u062a\u06cc \u0627\u0646\u062a\u0631\u0646\u062a \u0622\u0645\u062f \u06af\u0631\u0641\u062a\u0647 \u0645\u06cc\u200c\u0634\u0648\u062f \u2014 \u062f\u0627\u062f\u0647 \u0631\u0648\u06cc \u06af\u0648\u0634\u06cc \u0627\u0645\u0646 \u0627\u0633\u062a."
}
