package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState

import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.data.SpecialBookEntry

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun saveSpecialBookEntry(state: AppState, entry: SpecialBookEntry, config: BookConfig, busy: MutableState<Boolean>, title: MutableState<String>, f2: MutableState<String>, f3: MutableState<String>, amountText: MutableState<String>, note: MutableState<String>, f1: MutableState<String>, message: MutableState<String>, shop: Shop, entries: MutableState<List<SpecialBookEntry>>) {
    state.db.insertSpecialBook(entry)
    // The form state is cleared only after the insert returns; if it throws, the typed values
    // stay.
    withContext(Dispatchers.Main) {
        busy.value = false
        title.value = ""
        f2.value = ""
        f3.value = ""
        amountText.value = ""
        note.value = ""
        // A field with fixed options keeps its selection for the next entry
        if (config.f1Options == null) f1.value = ""
        message.value = "ثبت شد."
        // Reloading after the insert lets the list include the new entry.
        reload(state, shop, config, entries)
    }
}
