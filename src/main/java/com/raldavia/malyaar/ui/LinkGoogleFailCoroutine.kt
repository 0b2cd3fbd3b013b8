package com.raldavia.malyaar.ui

import com.raldavia.malyaar.net.ApiResult

internal class LinkGoogleFailCoroutine(
    private val state: AppState,
    private val r: ApiResult<String>
) {
    operator fun invoke() {
        // Callers must pass a Fail result; any other type makes this cast throw.
        state.googleLinkMessage = (r as ApiResult.Fail).messageFa
    }
}
