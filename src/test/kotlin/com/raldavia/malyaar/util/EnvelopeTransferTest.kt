/*
 * Pins EnvelopeTransfer by example. Checks on moving money from the cashbox into an envelope and
 * back are tested, along with the net amount that moves take out of the cashbox. A validation
 * returns an error message, or null when the move is allowed. The amount is always checked before
 * the balance.
 */
package com.raldavia.malyaar.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EnvelopeTransferTest {

    /**
     * The shared message for any amount that is not positive.
     */
    private val badAmount = "مبلغ را درست بده."

    @Test
    fun validateFundChecksAmountThenCashbox() {
        // The amount is checked first, so 0 and −5 are refused even when the box itself is short.
        assertEquals(badAmount, EnvelopeTransfer.validateFund(0, 100))
        assertEquals(badAmount, EnvelopeTransfer.validateFund(-5, -10))
        assertEquals("در صندوق فقط 100 افغانی هست.", EnvelopeTransfer.validateFund(101, 100))
        // Moving exactly what the box holds is allowed.
        assertNull(EnvelopeTransfer.validateFund(100, 100))
    }

    @Test
    fun validateWithdrawChecksAmountThenEnvelope() {
        assertEquals(badAmount, EnvelopeTransfer.validateWithdraw(0, 50, "کرایه"))
        // The message names the envelope and its balance.
        assertEquals("در پاکت «کرایه» فقط 50 افغانی هست.", EnvelopeTransfer.validateWithdraw(60, 50, "کرایه"))
        assertNull(EnvelopeTransfer.validateWithdraw(50, 50, "کرایه"))
    }

    @Test
    fun netFundingCountsOnlyMovesOutOfAndIntoTheCashbox() {
        assertEquals(0L, EnvelopeTransfer.netFunding(emptyList()))
        // Only moves with the cashbox on exactly one side count: 500 out of the box − 200 back =
        // 300. The envelope-to-envelope and box-to-box moves add nothing.
        val moves = listOf(
            TransferMove(CASHBOX_NAME, "کرایه", 500),
            TransferMove("کرایه", CASHBOX_NAME, 200),
            TransferMove("کرایه", "برق", 999),
            TransferMove(CASHBOX_NAME, CASHBOX_NAME, 70),
        )
        assertEquals(300L, EnvelopeTransfer.netFunding(moves))
        // subList(1, 2) keeps only the 200 returned to the box, giving −200.
        assertEquals(-200L, EnvelopeTransfer.netFunding(moves.subList(1, 2)))
    }
}
