package com.raldavia.malyaar.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp

import com.raldavia.malyaar.net.MalyaarApi
import com.raldavia.malyaar.util.DariNumbers

/**
 * Card content for one pending payment: its details, the receipt viewer and
 * the approve / reject controls.
 */
@Composable
internal fun OwnerActivationScreenCardContent(
    payment: MalyaarApi.PendingPayment,
    planFa: String,
    methodFa: String,
    state: AppState,
    selectedPending: MutableState<MalyaarApi.PendingPayment?>,
    receiptBytes: MutableState<ByteArray?>,
    rejectReason: MutableState<String>,
    pendingMessage: MutableState<String>,
    receiptBusy: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    pending: MutableState<List<MalyaarApi.PendingPayment>>,
    pendingError: MutableState<String>,
) {
    Column(
          modifier = Modifier.padding(16.dp),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start
        ) {
            Text(
                  text = "${payment.accountPhone} — ${DariNumbers.money(payment.amountAfn)} افغانی",
                  style = MaterialTheme.typography.titleMedium
                )
            Text(
                  text = "$planFa ${DariNumbers.toFa(payment.months.toString())} ماهه — $methodFa",
                  style = MaterialTheme.typography.bodyMedium
                )
            val receiptWord: String = if (payment.receipts.isNotEmpty()) {
              "رسید فرستاده شده"
            } else "بدون رسید (نقدی)"
            Text(
                  text = receiptWord,
                  color = MaterialTheme.colorScheme.primary,
                  style = MaterialTheme.typography.bodyMedium
                )
            if (payment.createdAt.isNotEmpty()) {
              Text(
                  text = "فرستاده شد: " + DariNumbers.toFa(payment.createdAt.take(10)),
                  style = MaterialTheme.typography.bodyMedium
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            // A shared selection means only one card's receipt viewer is open at a time; the
            // others see a different paymentId and stay closed.
            val viewing: Boolean = selectedPending.value?.paymentId == payment.paymentId
            val viewLabel: String = if (viewing) "بستن" else "دیدن رسید"
            // Toggles the receipt viewer for this payment.
            val onClickView: () -> Unit = remember(payment, state){ {
              // This reads the selection at click time rather than using `viewing`, because the
              // remembered lambda would otherwise keep a stale value.
              if (selectedPending.value?.paymentId == payment.paymentId) {
                selectedPending.value = null
                // Closing also clears the bytes, so no other card can later show this payment's
                // receipt.
                receiptBytes.value = null
              } else {
                openReceipt(state, selectedPending, receiptBytes, rejectReason, pendingMessage, receiptBusy, payment)
              }
            } }
            BigButton(text = viewLabel, onClick = onClickView)
            if (viewing) {
              Spacer(modifier = Modifier.height(8.dp))
              if (receiptBusy.value) {
                CircularProgressIndicator()
              } else {
                val bytes: ByteArray? = receiptBytes.value
                if (bytes != null) {
                  // The decode is redone only when a new array arrives. BitmapFactory returns null
                  // for undecodable data, which leads to the error text below.
                  val bitmap: ImageBitmap? = remember(bytes){ BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }
                  if (bitmap != null) {
                    Image(
                          bitmap = bitmap,
                          contentDescription = "اسکرین‌شات رسید",
                          modifier = Modifier.fillMaxWidth()
                        )
                  } else {
                    Text(text = "عکس رسید باز نشد.", style = MaterialTheme.typography.bodyMedium)
                  }
                } else if (payment.receipts.isEmpty()) {
                  Text(
                        text = "رسیدی نفرستاده — نقدی است؛ اگر پول را گرفتی، تایید کن.",
                        style = MaterialTheme.typography.bodyMedium
                      )
                }
              }
              Spacer(modifier = Modifier.height(8.dp))
              // The reason is capped at 300 characters. The key-less remember is enough because
              // the state holder itself never changes.
              val onValueChange: (String) -> Unit = remember { { it: String ->
                rejectReason.value = it.take(300)
              } }
              BigTextField(value = rejectReason.value, onValueChange = onValueChange, label = "دلیل رد (فقط وقتی رد می‌کنی)")
              Spacer(modifier = Modifier.height(8.dp))
              // Both buttons are disabled while `busy` is set, so a second decision cannot be sent
              // while one is running. Here `true` approves and `false` rejects.
              BigButton(text = "تایید — فعال کن", onClick = remember(state, payment){ {
                decidePending(state, busy, rejectReason, pendingMessage, selectedPending, receiptBytes, pending, pendingError, payment, true)
              } }, enabled = !busy.value, busy = busy.value)
              Spacer(modifier = Modifier.height(8.dp))
              BigButton(text = "رد کن", onClick = remember(state, payment){ {
                decidePending(state, busy, rejectReason, pendingMessage, selectedPending, receiptBytes, pending, pendingError, payment, false)
              } }, enabled = !busy.value, busy = busy.value)
            }
        }
}
