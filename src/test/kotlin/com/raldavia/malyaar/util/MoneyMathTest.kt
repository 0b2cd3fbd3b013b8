/*
 * Checks MoneyMath's pure helpers with plain JUnit: percentage profit with half-to-even rounding,
 * reading and filtering decimal input typed in any digit script, quantity formatting, and ledger
 * sums.
 */
package com.raldavia.malyaar.util

import org.junit.Assert.assertEquals
import org.junit.Test

class MoneyMathTest {

    @Test
    fun profitIsThePercentRoundedHalfToEven() {
        assertEquals(125L, MoneyMath.profitFor(1000, 12.5))
        // 5 × 50% = 2.5 rounds down to the even 2, while 7 × 50% = 3.5 rounds up to 4; 1 × 10% =
        // 0.1 gives 0.
        assertEquals(2L, MoneyMath.profitFor(5, 50.0))
        assertEquals(4L, MoneyMath.profitFor(7, 50.0))
        assertEquals(0L, MoneyMath.profitFor(1, 10.0))
        assertEquals(0L, MoneyMath.profitFor(1000, 0.0))
    }

    @Test
    fun parseDecimalReadsKeypadDigitsAndRejectsNonFinite() {
        assertEquals(1.5, MoneyMath.parseDecimal("۱٫۵")!!, 0.0)
        assertEquals(2500.0, MoneyMath.parseDecimal("٢٬٥٠٠")!!, 0.0)
        assertEquals(3.25, MoneyMath.parseDecimal(" 3.25 ")!!, 0.0)
        assertEquals(null, MoneyMath.parseDecimal("1.2.3"))
        assertEquals(null, MoneyMath.parseDecimal(""))
        // 1e999 overflows to infinity, so it is rejected in the same way as NaN.
        assertEquals(null, MoneyMath.parseDecimal("1e999"))
        assertEquals(null, MoneyMath.parseDecimal("NaN"))
    }

    @Test
    fun sanitizeKeepsDigitsAndSeparatorsUpToMaxLen() {
        assertEquals("1.۲٫3", MoneyMath.sanitizeDecimalInput("a1.۲٫b3-", 10))
        // Filtering comes before the length cut: 1x2345 becomes 12345 and then 123, and repeated
        // dots pass through, as the next line shows.
        assertEquals("123", MoneyMath.sanitizeDecimalInput("1x2345", 3))
        assertEquals("1.2.3", MoneyMath.sanitizeDecimalInput("1.2.3", 8))
    }

    @Test
    fun formatQtyKeepsSixDecimalsWithoutTrailingZeros() {
        assertEquals("2", MoneyMath.formatQty(2.0))
        assertEquals("100", MoneyMath.formatQty(100.0))
        assertEquals("1.000001", MoneyMath.formatQty(1.0000005))
        // 0.1 + 0.2 is 0.30000000000000004 as a double; rounding to six places makes it 0.3.
        assertEquals("0.3", MoneyMath.formatQty(0.1 + 0.2))
        assertEquals("-1.5", MoneyMath.formatQty(-1.5))
        assertEquals("0", MoneyMath.formatQty(Double.NaN))
    }

    @Test
    fun ledgerBalanceAddsCreditsAndSubtractsTheRest() {
        val entries = listOf("in" to 500L, "out" to 200L, "in" to 50L, "fee" to 20L)
        // Only the credit kinds add: 500 − 200 + 50 − 20 = 330, while sumAmounts ignores kinds and
        // gives 770.
        assertEquals(330L, MoneyMath.ledgerBalance(entries, setOf("in")))
        assertEquals(770L, MoneyMath.sumAmounts(entries.map { it.second }))
    }
}
