package com.raldavia.malyaar.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp

/**
 * Renders the manual payment card. Each MutableState is an object the caller also holds, so writes
 * by createPayment to busy, message or activePayment are seen wherever that same state is read.
 */
internal class SubscriptionScreenContent11(
    private val payPrice: kotlin.Int,
    private val selectedPack: com.raldavia.malyaar.net.Pack,
    private val state: com.raldavia.malyaar.ui.AppState,
    private val busy: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    private val message: androidx.compose.runtime.MutableState<kotlin.String?>,
    private val activePayment: androidx.compose.runtime.MutableState<com.raldavia.malyaar.net.MalyaarApi.MyPayment?>,
    private val pickedImage: androidx.compose.runtime.MutableState<com.raldavia.malyaar.ui.PickedImage?>,
    private val reference: androidx.compose.runtime.MutableState<kotlin.String>,
    private val senderNumber: androidx.compose.runtime.MutableState<kotlin.String>,
    private val myPayments: androidx.compose.runtime.MutableState<kotlin.collections.List<com.raldavia.malyaar.net.MalyaarApi.MyPayment>>,
    private val myReceipts: androidx.compose.runtime.MutableState<kotlin.collections.List<com.raldavia.malyaar.net.MalyaarApi.PaymentReceipt>>,
    private val packs: androidx.compose.runtime.MutableState<kotlin.collections.List<com.raldavia.malyaar.net.Pack>?>
) {
  // Content of the "manual payment" card
  @androidx.compose.runtime.Composable
  public operator fun invoke(
    cardScope: androidx.compose.foundation.layout.ColumnScope,
  ) {
    androidx.compose.foundation.layout.Column(modifier = androidx.compose.ui.Modifier.padding(16.dp), content = {
      androidx.compose.material3.Text(
        text = "۳) دستی",
        style = androidx.compose.material3.MaterialTheme.typography.titleLarge,
      )
      androidx.compose.material3.Text(
        text = "پول را دستی بده و اسکرین‌شات رسید را پایین بفرست — رئیس تایید می‌کند و اشتراک فعال می‌شود.",
        style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
      )
      androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.height(8.dp))
      BigButton(
        text = "ثبت درخواست دستی — " + com.raldavia.malyaar.util.DariNumbers.money(payPrice.toLong()) + " افغانی",
        onClick = fun () {
          // Only the "manual" tag differs from the cash card's call. The button is disabled while
          // busy is true and until packs is non-null, so an empty but loaded list still enables
          // it.
          createPayment(selectedPack, state, busy, message, activePayment, pickedImage, reference, senderNumber, myPayments, myReceipts, "manual")
        },
        enabled = !busy.value && packs.value != null,
        busy = busy.value,
      )
    }
    )
  }
}
