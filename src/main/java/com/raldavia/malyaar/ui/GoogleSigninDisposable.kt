/*
 * Lets a Compose DisposableEffect cancel its runner when the effect is disposed.
 */
package com.raldavia.malyaar.ui

import androidx.compose.runtime.DisposableEffectResult

class GoogleSigninDisposable(
    private val googleRunner: GoogleSigninRunner
) : DisposableEffectResult {
    override fun dispose() {
        // Passes false to cancel on every disposal.
        googleRunner.cancel(false)
    }
}
