package com.raldavia.malyaar.ui

import com.raldavia.malyaar.data.Shop

/**
 * Reloads the shop from the local DB.
 */
internal class RefreshOnlineShopAction(
    private val state: AppState,
    private val localShop: Shop
) {
    operator fun invoke() {
        // Only localShop's id is used; the shop itself comes from db.
        state.updateShop(state.db.getShop(localShop.id))
    }
}
