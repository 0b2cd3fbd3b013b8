package com.raldavia.malyaar.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.raldavia.malyaar.net.ApiResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Asks the server for the Google sign-in link and reports the outcome on the main thread. */
internal suspend fun driveOauthStart(
    state: AppState,
    context: Context,
    busy: MutableState<Boolean>,
    message: MutableState<String>
) {
    // The request runs on the caller's dispatcher; only the handlers switch to Main, since they
    // write Compose state and may start an activity.
    when (val r = state.api.driveOauthStart()) {
        is ApiResult.Ok -> withContext(Dispatchers.Main) {
            driveOauthOk(r, context, busy, message)
        }
        is ApiResult.Fail -> withContext(Dispatchers.Main) {
            driveOauthFail(r, busy, message)
        }
    }
}
