package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState

import com.raldavia.malyaar.data.CashboxClose
import com.raldavia.malyaar.data.Envelope
import com.raldavia.malyaar.data.EnvelopeMove
import com.raldavia.malyaar.data.Expense
import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.util.DariNumbers

import kotlin.math.abs

/**
 * Clears the busy flag and the counted amount, then reloads the cashbox views.
 */
private fun cashboxCloseDone(
    diff: Long,
    closeBusy: MutableState<Boolean>,
    message: MutableState<String?>,
    countedText: MutableState<String>,
    state: AppState,
    shop: Shop,
    expenses: MutableState<List<Expense>>,
    envelopes: MutableState<List<Envelope>>,
    moves: MutableState<List<EnvelopeMove>>,
    lastClose: MutableState<CashboxClose?>,
) {
    closeBusy.value = false
    // The amount is shown unsigned via abs; the sign only picks the word after it, so -500 and 500
    // both show money(500).
    message.value = if (diff == 0L) "صندوق بسته شد — درست است."
    else "صندوق بسته شد — ${DariNumbers.money(abs(diff))} افغانی ${if (diff < 0) "کم" else "زیاد"} است؛ ثبت شد."
    countedText.value = ""
    reloadCashbox(state, shop, expenses, envelopes, moves, lastClose)
}
