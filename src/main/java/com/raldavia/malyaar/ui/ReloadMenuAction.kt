package com.raldavia.malyaar.ui

import kotlinx.coroutines.CoroutineScope

/**
 * Packages reloadMenu with its shop, kind and items holder as a suspend function value over a
 * CoroutineScope.
 */
internal class ReloadMenuAction(
    private val state: AppState,
    private val shop: com.raldavia.malyaar.data.Shop,
    private val kind: String,
    private val items: androidx.compose.runtime.MutableState<List<com.raldavia.malyaar.data.SpecialBookEntry>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        reloadMenu(state, shop, kind, items)
    }
}
