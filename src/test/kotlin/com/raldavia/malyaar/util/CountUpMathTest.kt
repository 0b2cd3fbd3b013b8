/*
 * Pins CountUpMath by example: the counted-up value at a clamped progress, chart bars as fractions
 * of the largest day, and how often day labels are shown as the range grows.
 */
package com.raldavia.malyaar.util

import org.junit.Assert.assertEquals
import org.junit.Test

class CountUpMathTest {

    @Test
    fun animatedValueClampsProgressAndRoundsHalfUp() {
        assertEquals(0L, CountUpMath.animatedValue(1000, -1f))
        assertEquals(0L, CountUpMath.animatedValue(1000, 0f))
        assertEquals(250L, CountUpMath.animatedValue(1000, 0.25f))
        // 7 × 0.5 = 3.5 rounds up to 4.
        assertEquals(4L, CountUpMath.animatedValue(7, 0.5f))
        assertEquals(1000L, CountUpMath.animatedValue(1000, 1f))
        assertEquals(1000L, CountUpMath.animatedValue(1000, 1.5f))
    }

    @Test
    fun barsAreFractionsOfTheLargestDay() {
        // A negative day counts as 0; against a maximum of 100, 50 gives 0.5.
        assertEquals(listOf(0.5f, 1f, 0f), CountUpMath.barFractions(listOf(50, 100, -20)))
        // When no day is above zero, every bar is 0 rather than a division by zero.
        assertEquals(listOf(0f, 0f), CountUpMath.barFractions(listOf(0, -5)))
        assertEquals(emptyList<Float>(), CountUpMath.barFractions(emptyList()))
        assertEquals(100L, CountUpMath.maxDay(listOf(50, 100, -20)))
        assertEquals(0L, CountUpMath.maxDay(emptyList()))
    }

    @Test
    fun labelsThinOutAsDaysGrow() {
        // One label every day up to 7 days, every 2nd day for 8 to 14, and every 5th day for 15 to
        // 30.
        val expected = mapOf(1 to 1, 7 to 1, 8 to 2, 14 to 2, 15 to 5, 30 to 5)
        for ((days, every) in expected) assertEquals("$days", every, CountUpMath.labelEvery(days))
    }
}
