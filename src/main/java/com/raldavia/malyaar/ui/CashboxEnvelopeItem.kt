package com.raldavia.malyaar.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.raldavia.malyaar.data.Envelope

/**
 * Item content for a lazy list, called once per index, so items must be the same list the item
 * count was taken from, or the lookup below throws.
 */
private class CashboxEnvelopeItem(
    private val items: List<Envelope>,
    private val state: AppState,
    private val transferEnv: androidx.compose.runtime.MutableState<String>,
    private val transferFund: androidx.compose.runtime.MutableState<String>,
    private val transferAmount: androidx.compose.runtime.MutableState<String>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val envelope = items[index]
        val strongOutline =
            BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
        Card(
            shape = MalyaarCardShape,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            border = strongOutline,
        ) {
            // The three transfer states are shared by every card, so all envelopes read and write
            // the same transfer fields.
            CashboxEnvelopeContent(
                envelope = envelope,
                state = state,
                transferEnv = transferEnv,
                transferFund = transferFund,
                transferAmount = transferAmount,
            )
        }
    }
}
