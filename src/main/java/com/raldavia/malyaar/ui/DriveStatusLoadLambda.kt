package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState

import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.net.MalyaarApi

/** Stores the loaded Drive status and clears the loading flag. */
internal fun driveStatusLoad(
    result: ApiResult<MalyaarApi.DriveStatus>,
    status: MutableState<MalyaarApi.DriveStatus?>,
    loading: MutableState<Boolean>
) {
    // Only call with Ok; a Fail makes this cast throw before loading is cleared.
    status.value = (result as ApiResult.Ok).value
    loading.value = false
}
