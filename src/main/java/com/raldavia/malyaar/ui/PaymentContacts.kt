/*
 * Holds fixed contact numbers, a receipt size limit and a payment instruction sentence as
 * compile-time constants.
 */
package com.raldavia.malyaar.ui

object PaymentContacts {
    const val OWNER_PHONE_DISPLAY = "0700123456"
    /**
     * Same digits as the display number with the leading 0 replaced by +93, written as a tel: URI.
     */
    const val OWNER_PHONE_TEL = "tel:+93700123456"
    const val ATOMAPAY_NUMBER_FALLBACK = "0700123456"
    const val HESABPAY_NUMBER_FALLBACK = "0700654321"
    /**
     * Evaluates to 5,242,880 bytes, which is 5 MiB.
     */
    const val RECEIPT_MAX_BYTES = 5 * 1024 * 1024
    const val MANUAL_PAYMENT_SENTENCE =
        "پول را بفرستید، اسکرین‌شات رسید را بفرستید، تا ۲۴ ساعت صبر کنید تا تایید شود."
}
