package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState

private fun migrationSubmitDone(
    ok: Boolean,
    onDone: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
) {
    // Busy is cleared before branching, so the progress state ends on success and failure alike.
    busy.value = false
    if (ok) onDone() else {
        error.value = "رمزِ قدیمی یا رمزِ فعلی اشتباه است — دوباره بزن."
    }
}
