package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.raldavia.malyaar.data.SpecialBookEntry
import com.raldavia.malyaar.util.DariNumbers

/**
 * Updates error/success state after a bill commit attempt. An [id] of -1 means the bill was not
 * saved because the subscription has ended; the bill list is then left unchanged.
 */
private suspend fun completeBillPurchase(
    id: Long,
    bill: SnapshotStateList<SpecialBookEntry>,
    billTotal: Long,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
) {
    // Busy is reset on both outcomes before the message changes.
    busy.value = false
    if (id == -1L) {
        message.value = "اشتراک تمام شده — بیل ثبت نشد."
    } else {
        bill.clear()
        // The total comes from billTotal because the bill was just cleared.
        message.value = "بیل ثبت شد — ${DariNumbers.money(billTotal)} افغانی."
    }
}
