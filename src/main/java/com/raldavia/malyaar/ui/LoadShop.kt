package com.raldavia.malyaar.ui

private suspend fun loadShop(state: AppState, localId: Long) {
    // Throws NullPointerException when no shop exists for localId.
    val s = state.db.getShop(localId)!!
    state.updateShop(s)
}
