/*
 * Pins CodeBoxesMath's animation numbers by example: the boxes' resting centers, scatter offsets,
 * rotation and scale, the shake and the eased segment. Values that come out exact are compared
 * with zero tolerance. Scatter offsets use 0.01, and shake and segment use 1e-4.
 */
package com.raldavia.malyaar.util

import org.junit.Assert.assertEquals
import org.junit.Test

class CodeBoxesMathTest {

    /**
     * Compares both coordinates of an offset within 0.01.
     */
    private fun assertPair(x: Float, y: Float, p: Pair<Float, Float>) {
        assertEquals(x, p.first, 0.01f)
        assertEquals(y, p.second, 0.01f)
    }

    @Test
    fun restCentersAreSymmetricAroundTheRow() {
        // Centers step by 52 from −130, so index 2 is −130 + 2 × 52 = −26 and index 5 is 130,
        // mirroring index 0.
        assertEquals(-130f, CodeBoxesMath.restCenter(0), 0f)
        assertEquals(-26f, CodeBoxesMath.restCenter(2), 0f)
        assertEquals(26f, CodeBoxesMath.restCenter(3), 0f)
        assertEquals(130f, CodeBoxesMath.restCenter(5), 0f)
    }

    @Test
    fun scatterMovesEachBoxToItsCirclePointAndCollapseUndoesIt() {
        // The arguments are box index, scatter progress and collapse progress. Box 0 at full
        // scatter sits at (130, −52).
        assertPair(130f, -52f, CodeBoxesMath.scatterDelta(0, 1f, 0f))
        assertPair(123.03f, -26f, CodeBoxesMath.scatterDelta(1, 1f, 0f))
        assertPair(-26f, 52f, CodeBoxesMath.scatterDelta(3, 1f, 0f))
        // Half progress halves the offset: (65, −26).
        assertPair(65f, -26f, CodeBoxesMath.scatterDelta(0, 0.5f, 0f))
        // Full collapse returns the box to its rest position.
        assertPair(0f, 0f, CodeBoxesMath.scatterDelta(0, 1f, 1f))
        assertEquals(120f, CodeBoxesMath.scatterRotation(0, 1f, 0f), 0f)
        assertEquals(-120f, CodeBoxesMath.scatterRotation(1, 1f, 0f), 0f)
        assertEquals(30f, CodeBoxesMath.scatterRotation(2, 0.5f, 0.5f), 0f)
        assertEquals(1f, CodeBoxesMath.scatterScale(-1f), 0f)
        // Scale is 1 minus progress clamped to 0..1: −1 gives 1, 0.25 gives 0.75 and 1.5 gives 0.
        assertEquals(0.75f, CodeBoxesMath.scatterScale(0.25f), 0f)
        assertEquals(0f, CodeBoxesMath.scatterScale(1.5f), 0f)
    }

    @Test
    fun shakeSwingsTwiceAndDecaysToRest() {
        assertEquals(0f, CodeBoxesMath.shakeOffset(0f, 8f), 1e-4f)
        // With amplitude 8 the offset is 7 at one eighth of the way and −5 at three eighths. It is
        // back to 0 at the end and stays 0 beyond it.
        assertEquals(7f, CodeBoxesMath.shakeOffset(0.125f, 8f), 1e-4f)
        assertEquals(-5f, CodeBoxesMath.shakeOffset(0.375f, 8f), 1e-4f)
        assertEquals(0f, CodeBoxesMath.shakeOffset(1f, 8f), 1e-4f)
        assertEquals(0f, CodeBoxesMath.shakeOffset(2f, 8f), 1e-4f)
    }

    @Test
    fun segmentEasesOutInsideItsRangeAndStepsOutside() {
        assertEquals(0f, CodeBoxesMath.segment(0.2f, 0.35f, 0.55f), 0f)
        // 0.45 is halfway through 0.35..0.55 and gives 0.75, above the linear 0.5, which is the
        // ease-out.
        assertEquals(0.75f, CodeBoxesMath.segment(0.45f, 0.35f, 0.55f), 1e-4f)
        assertEquals(1f, CodeBoxesMath.segment(0.6f, 0.35f, 0.55f), 0f)
        // A zero-width range still steps from 0 to 1 without dividing by its width.
        assertEquals(0f, CodeBoxesMath.segment(0.5f, 0.5f, 0.5f), 0f)
        assertEquals(1f, CodeBoxesMath.segment(0.6f, 0.5f, 0.5f), 0f)
    }
}
