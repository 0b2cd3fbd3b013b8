package com.raldavia.malyaar.ui

import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.net.MalyaarApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadMethods(
    state: AppState,
    onDone: (MalyaarApi.PaymentMethods) -> Unit,
    cached: MalyaarApi.PaymentMethods
) {
    val r = state.api.subscriptionMethods()
    when (r) {
        is ApiResult.Ok -> {
            // Only a successful fetch rewrites the cache and its millisecond timestamp; on Fail
            // the caller's cached value is delivered unchanged.
            state.db.setSetting("methods_cache_json", methodsToJson(r.value))
            state.db.setSetting("methods_cache_at", System.currentTimeMillis().toString())
            withContext(Dispatchers.Main) { onDone(r.value) }
        }
        is ApiResult.Fail -> withContext(Dispatchers.Main) { onDone(cached) }
    }
}
