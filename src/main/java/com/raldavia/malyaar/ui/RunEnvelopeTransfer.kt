package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.data.CashboxClose
import com.raldavia.malyaar.data.Envelope
import com.raldavia.malyaar.data.EnvelopeMove
import com.raldavia.malyaar.data.Expense
import com.raldavia.malyaar.data.Shop
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * After confirm: offline-first write, then UI update on the main thread.
 */
internal suspend fun runEnvelopeTransfer(
    state: AppState,
    shop: Shop,
    target: Envelope,
    amt: Long,
    fund: Boolean,
    transferBusy: MutableState<Boolean>,
    message: MutableState<String>,
    transferAmount: MutableState<String>,
    transferEnv: MutableState<Envelope?>,
    expenses: MutableState<List<Expense>>,
    envelopes: MutableState<List<Envelope>>,
    moves: MutableState<List<EnvelopeMove>>,
    lastClose: MutableState<CashboxClose?>,
) {
    // Runs on the caller's dispatcher (IO from the transfer button), and the write finishes before
    // any screen state changes.
    val r = state.sync.recordEnvelopeTransferOffline(
        shop.id,
        state.serverShopId,
        target.id,
        amt,
        fund,
    )
    // The result and every MutableState update are applied on Main, only after the write has
    // returned.
    withContext(Dispatchers.Main) {
        applyEnvelopeTransferResult(
            r,
            fund,
            amt,
            target,
            transferBusy,
            message,
            transferAmount,
            transferEnv,
            state,
            shop,
            expenses,
            envelopes,
            moves,
            lastClose,
        )
    }
}
