package com.raldavia.malyaar.ui

import com.raldavia.malyaar.data.SubscriptionInfo
import com.raldavia.malyaar.net.ApiResult

internal class RefreshOnlineSubscriptionAction(
    private val state: AppState,
    private val result: ApiResult<SubscriptionInfo>
) {
    @Suppress("UNCHECKED_CAST")
    operator fun invoke() {
        // Caller must pass an Ok result, or this cast throws.
        val r = result as ApiResult.Ok<SubscriptionInfo>
        state.subscription = r.value
        state.cacheSubscription(r.value)
        // Days left follow the server's planUntil in the fresh value.
        state.trialDaysLeft = state.trialDaysLeftFrom(r.value.planUntil)
        state.secure.hasServerPassword = r.value.hasPassword
    }
}
