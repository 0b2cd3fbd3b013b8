package com.raldavia.malyaar.ui

import com.raldavia.malyaar.data.SubscriptionInfo
import com.raldavia.malyaar.net.ApiResult

internal class RefreshSubscriptionAction(
    private val state: AppState,
    private val result: ApiResult<SubscriptionInfo>
) {
    @Suppress("UNCHECKED_CAST")
    operator fun invoke() {
        // Needs an Ok result or the cast throws; trial days are not recomputed.
        val r = result as ApiResult.Ok<SubscriptionInfo>
        state.subscription = r.value
        state.cacheSubscription(r.value)
    }
}
