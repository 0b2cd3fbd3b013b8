package com.raldavia.malyaar.ui

import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.net.Pack
import com.raldavia.malyaar.net.packsToJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private  suspend fun loadPacksBlock(
    state: AppState,
    onDone: (List<Pack>, PackSource) -> Unit,
    cached: List<Pack>
) {
    // On failure the caller's cached list is delivered and the stored cache settings stay
    // unchanged.
    when (val packs = state.api.getPacks()) {
        is ApiResult.Ok -> {
            state.db.setSetting("packs_cache_json", packsToJson(packs.value))
            state.db.setSetting("packs_cache_at", System.currentTimeMillis().toString())
            // The cache is saved before switching to Main, so delivered packs are already
            // persisted.
            withContext(Dispatchers.Main) { deliverPacks(onDone, packs) }
        }

        is ApiResult.Fail -> withContext(Dispatchers.Main) { deliverCached(cached, onDone) }
    }
}
