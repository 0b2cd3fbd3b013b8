package com.raldavia.malyaar.ui

import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

/**
 * On each return to the screen (ON_RESUME), picks up a Google sign-in still pending from the
 * browser; [GoogleSigninRunner.resumeIfPending] does nothing when there is none.
 */
@Composable
fun GoogleSigninResumeEffect(runner: GoogleSigninRunner, onEvent: (GoogleSigninEvent) -> Unit) {
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { runner.resumeIfPending(onEvent) }
}
