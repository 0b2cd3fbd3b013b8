package com.raldavia.malyaar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.raldavia.malyaar.data.CashboxClose
import com.raldavia.malyaar.data.Envelope
import com.raldavia.malyaar.data.EnvelopeMove
import com.raldavia.malyaar.data.Expense
import com.raldavia.malyaar.data.Shop
import com.raldavia.malyaar.util.DariNumbers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
internal fun androidx.compose.foundation.layout.ColumnScope.TransferCardContent(
    env: Envelope,
    expected: Long,
    transferFund: MutableState<Boolean>,
    transferAmount: MutableState<String>,
    state: AppState,
    shop: Shop,
    transferBusy: MutableState<Boolean>,
    message: MutableState<String>,
    transferEnv: MutableState<Envelope?>,
    expenses: MutableState<List<Expense>>,
    envelopes: MutableState<List<Envelope>>,
    moves: MutableState<List<EnvelopeMove>>,
    lastClose: MutableState<CashboxClose?>,
) {
    Text(
        if (transferFund.value) "پر کردن پاکت «${env.name}» از صندوق"
        else "برداشتن از پاکت «${env.name}» به صندوق",
        style = MaterialTheme.typography.titleLarge,
    )
    // Shows the balance of the money's source: the cash box when funding, the envelope when
    // withdrawing.
    Text(
        if (transferFund.value)
            "در صندوق ${DariNumbers.money(expected)} افغانی هست."
        else
            "در پاکت ${DariNumbers.money(env.balance)} افغانی هست.",
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(8.dp))
    // Keeps digits only, at most 9, so "1,250" becomes "1250" and the largest amount is 999999999,
    // well inside Long. isDigit also keeps non-ASCII digits.
    BigTextField(
        transferAmount.value,
        { s ->
            transferAmount.value = s.filter { it.isDigit() }.take(9)
        },
        "مبلغ (افغانی)",
        true,
    )
    Spacer(Modifier.height(8.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        BigButton(
            if (transferFund.value) "به پاکت بفرست" else "به صندوق برگردان",
            remember(env, state, shop) {
                onClick@{
                    // An empty or unparsable amount makes the click do nothing.
                    val n = DariNumbers.parseAmount(transferAmount.value) ?: return@onClick
                    // The direction is fixed here, so toggling it during the write does not change
                    // this transfer.
                    val fund = transferFund.value
                    // Busy is checked and set on the UI thread before launching, so a double tap
                    // starts one transfer.
                    if (transferBusy.value) return@onClick
                    transferBusy.value = true
                    state.scope.launch(Dispatchers.IO) {
                        runEnvelopeTransfer(
                            state,
                            shop,
                            env,
                            n,
                            fund,
                            transferBusy,
                            message,
                            transferAmount,
                            transferEnv,
                            expenses,
                            envelopes,
                            moves,
                            lastClose,
                        )
                    }
                }
            },
            DariNumbers.parseAmount(transferAmount.value) != null && !state.readOnly,
            transferBusy.value,
        )
        // Cancel leaves transferBusy untouched, and a transfer already launched still completes.
        TextButton(
            onClick = remember {
                {
                    transferEnv.value = null
                    transferAmount.value = ""
                }
            },
            modifier = Modifier.heightIn(min = 48.dp),
            content = { Text("انصراف") },
        )
    }
}
