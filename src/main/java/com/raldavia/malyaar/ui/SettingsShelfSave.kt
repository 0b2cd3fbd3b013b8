package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.data.Shelf
import com.raldavia.malyaar.data.Shop
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveNewShelf(
  shop: Shop?,
  state: AppState,
  name: String,
  min: Long,
  max: Long,
  pct: Double?,
  message: MutableState<String?>,
  addShelf: MutableState<Boolean>,
  shelves: MutableState<List<Shelf>>,
) {
  shop?.let {
    // Only the "premium" plan allows 50 shelves; any other plan or no subscription allows 8.
    val limit = if (state.subscription?.plan == "premium") 50 else 8
    val n = state.db.listShelves(it.id).size
    // At or over the cap, nothing is recorded.
    if (n >= limit) {
      withContext(Dispatchers.Main) { showShelfLimitMessage(limit, message) }
    } else {
      state.sync.recordShelfCreateOffline(it.id, state.serverShopId, name, min, max, pct)
    }
  }
  // Runs on the main thread whether or not a shelf was added, even without a shop.
  withContext(Dispatchers.Main) {
    finishAddShelf(addShelf, shop, state, shelves)
  }
}
