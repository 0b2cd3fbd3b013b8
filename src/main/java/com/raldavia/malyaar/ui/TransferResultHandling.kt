package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.data.CashboxClose
import com.raldavia.malyaar.data.Envelope
import com.raldavia.malyaar.data.EnvelopeMove
import com.raldavia.malyaar.data.Expense
import com.raldavia.malyaar.data.LocalDb
import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.util.DariNumbers

/**
 * Handles a result from an envelope-transfer mutation call, then reloads state.
 */
internal suspend fun handleTransferResult(
    result: LocalDb.EnvelopeTransferResult,
    fund: Boolean,
    amount: Long,
    target: Envelope,
    transferBusy: MutableState<Boolean>,
    message: MutableState<String?>,
    transferAmount: MutableState<String>,
    transferEnv: MutableState<Envelope?>,
    state: AppState,
    shop: Shop,
    expenses: MutableState<List<Expense>>,
    envelopes: MutableState<List<Envelope>>,
    moves: MutableState<List<EnvelopeMove>>,
    lastClose: MutableState<CashboxClose?>,
) {
    // Busy is cleared before branching, so the form is usable again after both success and error.
    transferBusy.value = false
    when (result) {
        is LocalDb.EnvelopeTransferResult.Ok -> {
            message.value = if (fund) {
                DariNumbers.money(amount) + " افغانی از صندوق به «" + target.name + "» رفت."
            } else {
                DariNumbers.money(amount) + " افغانی از «" + target.name + "» به صندوق برگشت."
            }
            // Only success clears the amount and target. After an error they stay as entered.
            transferAmount.value = ""
            transferEnv.value = null
        }
        is LocalDb.EnvelopeTransferResult.Error -> message.value = result.messageFa
    }
    // Reload runs after either outcome, so the lists match the database even when the transfer
    // failed.
    reload(state, shop, expenses, envelopes, moves, lastClose)
}
