package com.raldavia.malyaar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.raldavia.malyaar.data.Envelope
import com.raldavia.malyaar.util.DariNumbers

/** Card body for one envelope: name, balance and the two transfer buttons. */
@Composable
internal fun ColumnScope.EnvelopeCardContent(
    env: Envelope,
    state: AppState,
    transferEnvState: MutableState<Envelope?>,
    transferFundState: MutableState<Boolean>,
    transferAmountState: MutableState<String>,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(
            text = env.name,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = DariNumbers.money(env.balance) + " افغانی",
            style = MaterialTheme.typography.titleLarge,
        )
        Spacer(modifier = Modifier.height(8.dp))
        // Both buttons point the transfer form at this envelope and clear any earlier amount. Only
        // the fund flag differs: true moves money from cashbox to envelope, false moves it back.
        // Both are disabled in read-only state.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Opens the transfer form in "fund" mode: cashbox -> envelope.
            Button(
                onClick = {
                    transferEnvState.value = env
                    transferFundState.value = true
                    transferAmountState.value = ""
                },
                modifier = Modifier.heightIn(min = 48.dp),
                enabled = !state.readOnly,
                contentPadding = PaddingValues(10.dp, 0.dp),
            ) {
                // Funding stays enabled at a zero balance, because money comes from the cashbox,
                // not the envelope.
                Text("واریز")
            }
            // Opens the transfer form in "return" mode: envelope -> cashbox.
            Button(
                onClick = {
                    transferEnvState.value = env
                    transferFundState.value = false
                    transferAmountState.value = ""
                },
                modifier = Modifier.heightIn(min = 48.dp),
                enabled = !state.readOnly && env.balance > 0L,
                contentPadding = PaddingValues(10.dp, 0.dp),
            ) {
                // Return is enabled only while the balance is above zero, so an empty envelope
                // never offers it.
                Text("برداشت")
            }
        }
    }
}
