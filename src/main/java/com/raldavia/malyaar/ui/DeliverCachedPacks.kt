package com.raldavia.malyaar.ui

import com.raldavia.malyaar.net.FALLBACK_PACKS
import com.raldavia.malyaar.net.Pack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deliverCachedPacks(
    cached: List<Pack>?,
    onDone: (List<Pack>, PackSource) -> Unit
) {
    withContext(Dispatchers.Main) {
        // A null cache falls back to FALLBACK_PACKS, so onDone always receives a list.
        if (cached != null) onDone(cached, PackSource.CACHE)
        else onDone(FALLBACK_PACKS, PackSource.FALLBACK)
    }
}
