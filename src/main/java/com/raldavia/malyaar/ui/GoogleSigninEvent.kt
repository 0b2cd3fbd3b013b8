package com.raldavia.malyaar.ui

import com.raldavia.malyaar.net.MalyaarApi

/**
 * Events emitted during a Google sign-in attempt.
 */
sealed class GoogleSigninEvent {
    /** Waiting for the sign-in result. */
    object Waiting : GoogleSigninEvent()

    /** Google account needs a phone number to be linked. */
    data class NeedsPhone(
        val googleEmail: String,
        val linkToken: String,
        val messageFa: String,
    ) : GoogleSigninEvent()

    /** A verification code is required to continue. */
    data class CodeRequired(
        val phone: String,
        val emailMasked: String,
        val messageFa: String,
    ) : GoogleSigninEvent()

    /** Sign-in complete. */
    data class Ready(val out: MalyaarApi.VerifyOut) : GoogleSigninEvent()

    /** Sign-in failed. */
    data class Failed(val messageFa: String) : GoogleSigninEvent()
}
