package com.raldavia.malyaar.ui

import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.data.SpecialBookEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class DeleteSpecialBookClick(
    private val state: AppState,
    private val entry: SpecialBookEntry,
    private val shop: Shop,
    private val kind: String,
    private val items: androidx.compose.runtime.MutableState<List<SpecialBookEntry>>,
) : () -> Unit {
    override fun invoke() {
        // The delete runs on the IO dispatcher, and the reload waits on Main until the delete has
        // finished.
        state.scope.launch(Dispatchers.IO) {
            state.db.deleteSpecialBook(entry.id)
            withContext(Dispatchers.Main) { reloadMenu(state, shop, kind, items) }
        }
    }
}
