package com.raldavia.malyaar.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp

/**
 * Renders the cash payment card. cashNumber is both shown large under the description and put into
 * the fallback message when the dial intent cannot start.
 */
internal class SubscriptionScreenContent12(
    private val cashNumber: kotlin.String,
    private val payPrice: kotlin.Int,
    private val selectedPack: com.raldavia.malyaar.net.Pack,
    private val state: com.raldavia.malyaar.ui.AppState,
    private val context: android.content.Context,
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
  // Content of the "cash payment" card
  @androidx.compose.runtime.Composable
  public operator fun invoke(
    cardScope: androidx.compose.foundation.layout.ColumnScope,
  ) {
    androidx.compose.foundation.layout.Column(modifier = androidx.compose.ui.Modifier.padding(16.dp), content = {
      androidx.compose.material3.Text(
        text = "۴) نقدی",
        style = androidx.compose.material3.MaterialTheme.typography.titleLarge,
      )
      androidx.compose.material3.Text(
        text = "پول را نقدی به خود آغا بده — عکس رسید لازم نیست؛ آغا همان‌جا تایید می‌کند.",
        style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
      )
      androidx.compose.material3.Text(
        text = cashNumber,
        color = androidx.compose.material3.MaterialTheme.colorScheme.primary,
        style = androidx.compose.material3.MaterialTheme.typography.headlineMedium,
      )
      androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.height(8.dp))
      BigButton(
        text = "ثبت پرداخت نقدی — " + com.raldavia.malyaar.util.DariNumbers.money(payPrice.toLong()) + " افغانی",
        onClick = fun () {
          // Same call as the manual card apart from the "cash" tag. pickedImage, reference and
          // senderNumber are still passed, though this card has no fields for them. The price
          // label widens payPrice with toLong(), so 1500 is formatted as 1500L.
          createPayment(selectedPack, state, busy, message, activePayment, pickedImage, reference, senderNumber, myPayments, myReceipts, "cash")
        },
        enabled = !busy.value && packs.value != null,
        busy = busy.value,
      )
      androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.height(8.dp))
      BigButton(
        text = "تماس با پشتیبانی",
        onClick = fun () {
          // Opens the dialer; if no dialer is available, the number is shown instead
          val intent = android.content.Intent("android.intent.action.DIAL", android.net.Uri.parse("tel:+93700000000"))
          try {
            // Catching Exception rather than only ActivityNotFoundException also stops a
            // SecurityException from crashing the tap. The dial action itself needs no call
            // permission.
            context.startActivity(intent)
          } catch (e: kotlin.Exception) {
            message.value = "تماس باز نشد — شماره: " + cashNumber
          }
        },
      )
    }
    )
  }
}
