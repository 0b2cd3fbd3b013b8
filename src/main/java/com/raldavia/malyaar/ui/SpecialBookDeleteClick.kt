package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.data.SpecialBookEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Deletes a special book entry on the IO dispatcher, then reloads the list on the main thread. */
internal class SpecialBookDeleteClick(
    private val state: AppState,
    private val entry: SpecialBookEntry,
    private val shop: Shop,
    private val config: BookConfig,
    private val entries: MutableState<List<SpecialBookEntry>>
): () -> Unit {
    /**
     * The delete runs on the IO dispatcher, keeping the database call off the main thread.
     */
    override fun invoke() {
        state.scope.launch(Dispatchers.IO) {
            state.db.deleteSpecialBook(entry.id)
            // The list is reloaded back on the main thread, after the delete has finished.
            withContext(Dispatchers.Main) {
                reloadEntries(state, shop, config, entries)
            }
        }
    }
}
