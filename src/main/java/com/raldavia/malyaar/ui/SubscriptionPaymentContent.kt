package com.raldavia.malyaar.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.raldavia.malyaar.net.MalyaarApi
import com.raldavia.malyaar.net.Pack
import com.raldavia.malyaar.util.DariNumbers

@Composable
internal fun ColumnScope.SubscriptionPaymentContent(
    hesabpayNumber: String,
    payPrice: Int,
    selectedPack: Pack,
    state: AppState,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    activePayment: MutableState<MalyaarApi.MyPayment?>,
    pickedImage: MutableState<PickedImage?>,
    reference: MutableState<String>,
    senderNumber: MutableState<String>,
    myPayments: MutableState<List<MalyaarApi.MyPayment>>,
    myReceipts: MutableState<List<MalyaarApi.PaymentReceipt>>,
    packs: MutableState<List<Pack>?>
) = Column(Modifier.padding(16.dp)) {
    Text("۱) HesabPay", style = MaterialTheme.typography.titleLarge)
    Text("شمارهٔ دریافت HesabPay: $hesabpayNumber", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.headlineMedium)
    Text("پول را به این شماره بفرست، بعد اسکرین‌شات رسید را پایین بفرست.", style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.height(8.dp))
    // The button is disabled while busy and until packs has loaded. An empty but non-null list
    // still enables it.
    BigButton(
        "ثبت پرداخت HesabPay — ${DariNumbers.money(payPrice.toLong())} افغانی",
        {
            // payPrice is not passed to createPayment; it only labels the button. The payment uses
            // selectedPack, with "hesabpay" as the method string.
            createPayment(
                selectedPack,
                state,
                busy,
                message,
                activePayment,
                pickedImage,
                reference,
                senderNumber,
                myPayments,
                myReceipts,
                "hesabpay"
            )
        },
        !busy.value && packs.value != null,
        busy.value
    )
}
