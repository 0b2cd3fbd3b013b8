package com.raldavia.malyaar.ui

import androidx.compose.runtime.MutableState
import com.raldavia.malyaar.net.ApiResult
import com.raldavia.malyaar.net.MalyaarApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Uploads the selected receipt image + reference + sender number for the
 * payment. On success, clears the form and refreshes the payment lists.
 */
internal suspend fun uploadReceipt(
    state: AppState,
    payment: MalyaarApi.MyPayment,
    image: PickedImage?,
    ref: String,
    sender: String,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    pickedImage: MutableState<PickedImage?>,
    reference: MutableState<String>,
    senderNumber: MutableState<String>,
    myPayments: MutableState<List<MalyaarApi.MyPayment>>,
    activePayment: MutableState<MalyaarApi.MyPayment?>,
    myReceipts: MutableState<List<MalyaarApi.PaymentReceipt>>,
) {
    // With no picked image, imageBytes is null while the default name "receipt.jpg" and
    // "image/jpeg" are still sent.
    val r = state.api.uploadReceipt(
        paymentId = payment.paymentId,
        imageBytes = image?.bytes,
        fileName = image?.fileName ?: "receipt.jpg",
        mimeType = image?.mime ?: "image/jpeg",
        reference = ref,
        senderNumber = sender,
    )
    withContext(Dispatchers.Main) {
        // busy is reset before branching, so both Ok and Fail end the busy state.
        busy.value = false; when (r) {
            is ApiResult.Ok -> {
                message.value =
                    "پول را بفرستید، اسکرین\u200cشات رسید را بفرستید، تا ۲۴ ساعت صبر کنید تا تایید شود.\nرسیدت رسید — وقتی رئیس تایید کرد، اشتراک فعال می\u200cشود."
                // The form is cleared only on Ok; after Fail the picked image, reference and
                // sender number stay for a retry.
                pickedImage.value = null
                reference.value = ""
                senderNumber.value = ""
                refreshLists(
                    state,
                    myPayments,
                    activePayment,
                    myReceipts
                )
            }

            is ApiResult.Fail -> message.value = r.messageFa
        }
    }
}
