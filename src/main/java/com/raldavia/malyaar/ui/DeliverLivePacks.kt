package com.raldavia.malyaar.ui

import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.net.Pack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deliverLivePacks(
    onDone: (List<Pack>, PackSource) -> Unit,
    r: ApiResult<List<Pack>>
) {
    withContext(Dispatchers.Main) {
        // Precondition: r must be Ok; a Fail throws ClassCastException here.
        onDone(
            (r as ApiResult.Ok).value,
            PackSource.LIVE
        )
    }
}
