package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState

import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.data.SpecialBookEntry

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class StatusCycleAction(private val config: BookConfig, private val state: AppState, private val entry: SpecialBookEntry, private val shop: Shop, private val entries: MutableState<List<SpecialBookEntry>>) : () -> Unit {
    override fun invoke() {
        val statuses = config.statuses
        // Moves to the next status, wrapping around; an unknown status starts at the first one
        val index = statuses.indexOf(entry.status).let { if (it < 0) 0 else it + 1 }
        // With three statuses, the last (index 2) gives 3 % 3 = 0, back to the first; statuses
        // must not be empty.
        val next = statuses[index % statuses.size]
        state.scope.launch(Dispatchers.IO) {
            state.db.updateSpecialBookStatus(entry.id, next)
            // Reload waits for the status write, so the list shows the new status.
            withContext(Dispatchers.Main) { reload(state, shop, config, entries) }
        }
    }
}
