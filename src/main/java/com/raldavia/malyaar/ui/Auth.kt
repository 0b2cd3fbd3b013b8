package com.raldavia.malyaar.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.raldavia.malyaar.util.EntryValidation

@Composable
private fun PasswordHints(password: String) {
    val missing = EntryValidation.passwordMissing(password)
    // An empty password shows no hint at all, even though its missing requirements were already
    // computed.
    if (password.isEmpty()) return
    if (missing.isEmpty()) {
        Text(
            text = "رمز قوی است.",
            color = EntryPrimary,
            style = MaterialTheme.typography.bodySmall,
        )
    } else {
        // Lists every unmet requirement, separated by the Persian comma.
        Text(
            text = "هنوز لازم است: ${missing.joinToString("، ")}.",
            color = EntryMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
