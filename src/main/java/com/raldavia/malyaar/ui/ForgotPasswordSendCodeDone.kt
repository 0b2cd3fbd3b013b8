package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState

/**
 * The receiver is the busy flag; success clears it and moves to step 1.
 */
internal fun MutableState<Boolean>.forgotPasswordSendCodeDone(
    step: MutableState<Int>,
    err: MutableState<String?>
) {
    value = false
    step.value = 1
    err.value = null
}
