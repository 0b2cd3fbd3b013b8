package com.raldavia.malyaar.util

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Pure math for the code-box row animation. Kept free of Compose so it is unit-testable.
 *
 * Geometry: [BOX_COUNT] boxes in a row, box i at rest sits at restCenter(i) = (i - 2.5) * PITCH.
 * When scattered, each box moves to its own point on a circle of radius [SCATTER_RADIUS_DP]
 * around the row's center.
 */
object CodeBoxesMath {

    /** Horizontal spacing between box centers at rest. */
    const val PITCH_DP = 52f

    /** Six boxes, one per digit of the 6-digit code. */
    const val BOX_COUNT = 6

    /** Radius (dp) of the circle the boxes scatter onto. */
    const val SCATTER_RADIUS_DP = 52f

    /** Scatter target of box [index]: evenly spaced on the circle, box 0 at the top. */
    fun scatterPoint(index: Int): Pair<Float, Float> {
        // Six boxes 60° apart, starting at -90°. With y growing downward, box 0 lands at (0, -52),
        // straight above the center, and box 1 at about (45.0, -26.0).
        val angle = index * PI / 3 - PI / 2
        val radius = SCATTER_RADIUS_DP.toDouble()
        return Pair((cos(angle) * radius).toFloat(), (sin(angle) * radius).toFloat())
    }

    /**
     * Offset of box [index] from its rest position towards its scatter point, scaled by
     * [scatterIn] and undone by [collapseOut].
     */
    fun scatterDelta(index: Int, scatterIn: Float, collapseOut: Float): Pair<Float, Float> {
        val (x, y) = scatterPoint(index)
        // Neither input is clamped. With both in 0..1, amount is 0 whenever collapseOut is 1.
        val amount = scatterIn * (1f - collapseOut)
        // x is measured from the box's own rest slot and y from the row line. At full scatter, box
        // 0 (rest -130) moves by (130, -52).
        return Pair((x - restCenter(index)) * amount, y * amount)
    }

    /** Per-box rotation (degrees): even boxes turn one way, odd boxes the other. */
    fun scatterRotation(index: Int, scatterIn: Float, collapseOut: Float): Float =
        (if (index % 2 == 0) 120f else -120f) * scatterIn * (1f - collapseOut)

    /** Per-box scale: shrinks to 0 as [collapseOut] goes to 1. */
    fun scatterScale(collapseOut: Float): Float =
        (1f - collapseOut).coerceIn(0f, 1f)

    /**
     * Shake offset (dp) at [t] in [0,1]: two full swings whose amplitude decays
     * linearly from [amplitudeDp] to 0.
     */
    fun shakeOffset(t: Float, amplitudeDp: Float): Float {
        val clamped = t.coerceIn(0f, 1f)
        // sin(t·4π) is 0 at t = 0 and t = 1, so the shake starts and ends at rest. At t = 0.125 it
        // peaks at 0.875 × amplitude.
        return amplitudeDp * (1f - clamped) * sin(clamped * PI * 4).toFloat()
    }

    /** Center x of box [index] at rest, relative to the row's center. */
    fun restCenter(index: Int): Float =
        (index - (BOX_COUNT - 1) / 2f) * PITCH_DP

    /**
     * Maps [progress] onto the sub-range [start]..[end]: 0 before it, 1 after it,
     * eased in between.
     */
    fun segment(progress: Float, start: Float, end: Float): Float = when {
        // start is checked before end, so the division is reached only when start < progress <
        // end. start >= end therefore gives a step, never a division by zero.
        progress <= start -> 0f
        progress >= end -> 1f
        else -> {
            // ease-out (decelerate) so the segment has a soft settle.
            val t = (progress - start) / (end - start)
            // t = 0.5 gives 0.75.
            1f - (1f - t) * (1f - t)
        }
    }
}
