package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.data.CashboxClose
import com.raldavia.malyaar.data.Envelope
import com.raldavia.malyaar.data.EnvelopeMove
import com.raldavia.malyaar.data.Expense
import com.raldavia.malyaar.data.Shop

/**
 * Resets the expense form and busy flag and shows the saved message before reloading, so these
 * happen while the shop's lists are still refreshing.
 */
internal suspend fun finishExpenseSave(
    expenseBusy: MutableState<Boolean>,
    amountText: MutableState<String>,
    category: MutableState<String>,
    message: MutableState<String>,
    state: AppState,
    shop: Shop,
    expenses: MutableState<List<Expense>>,
    envelopes: MutableState<List<Envelope>>,
    moves: MutableState<List<EnvelopeMove>>,
    lastClose: MutableState<com.raldavia.malyaar.data.CashboxClose?>,
) {
    expenseBusy.value = false
    amountText.value = ""
    category.value = ""
    message.value = "ثبت شد."
    reload(state, shop, expenses, envelopes, moves, lastClose)
}
