package com.raldavia.malyaar.util

import kotlin.math.roundToLong

/**
 * Count-up and bar-chart math.
 */
object CountUpMath {

    /**
     * Snaps to the exact [target] at progress >= 1, to 0 at <= 0, otherwise scales.
     * Intermediate values follow [0,1] progress with round-to-nearest.
     */
    fun animatedValue(target: Long, progress: Float): Long {
        val clamped = progress.coerceIn(0f, 1f)
        if (clamped >= 1f) return target
        if (clamped <= 0f) return 0L
        // Ties round up: target 7 at progress 0.5 gives 4.
        return (target.toDouble() * clamped).roundToLong()
    }

    /**
     * Normalizes [values] against the largest (max) value in the list.
     * If the max is not positive, returns 0f for each item.
     */
    fun barFractions(values: List<Long>): List<Float> {
        // An empty list gives an empty result. [50, 100, -20] gives [0.5, 1.0, 0.0], because
        // negatives clamp to 0.
        val max = values.maxOrNull() ?: 0L
        if (max <= 0L) return values.map { 0f }
        return values.map { (it.toFloat() / max.toFloat()).coerceIn(0f, 1f) }
    }

    fun maxDay(values: List<Long>): Long = values.maxOrNull() ?: 0L

    /** Label thinning: ≤7 -> 1, ≤14 -> 2, else 5. */
    fun labelEvery(dayCount: Int): Int = when {
        // 30 days labels every 5th day.
        dayCount <= 7 -> 1
        dayCount <= 14 -> 2
        else -> 5
    }
}
