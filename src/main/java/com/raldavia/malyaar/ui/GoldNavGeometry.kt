package com.raldavia.malyaar.ui

/**
 * Pure pixel geometry for the gold bottom bar.
 *
 * All functions take pixel measurements (already in a consistent coordinate space, e.g. the box
 * that contains each tab) and return pixel positions.
 */
object GoldNavGeometry {

    /**
     * The pill sized to a tab's label, then capped so it never outgrows the tab
     * (plus a little [maxExtraWidthPx]) and kept inside the bar.
     *
     * [slotX] / [slotWidth] are the tab's box in the bar's coordinate space; [contentX] /
     * [contentWidth] are where the icon+label sit inside that box; [barWidthPx] is the bar width.
     * Returns the pill's (left, width) in the same coordinate space.
     */
    fun pillRect(
        slotX: Float,
        slotWidth: Float,
        contentX: Float,
        contentWidth: Float,
        sidePaddingPx: Float,
        maxExtraWidthPx: Float,
        barWidthPx: Float,
    ): Pair<Float, Float> {
        // Unmeasured or empty inputs give a zero-width pill at 0.
        if (contentWidth <= 0f || slotWidth <= 0f || barWidthPx <= 0f) return 0f to 0f
        var width = contentWidth + sidePaddingPx * 2f
        val maxWidth = slotWidth + maxExtraWidthPx
        if (width > maxWidth) width = maxWidth            // can't outgrow its own tab + a little
        // contentX is relative to the slot, so slotX moves it into bar coordinates.
        var left = contentX + slotX - sidePaddingPx
        // Example: slot at 200 width 100, extra 8, content 150, padding 12. Width 174 caps to 108,
        // left = 200 + (100 - 108) / 2 = 196.
        if (width >= maxWidth) left = slotX + (slotWidth - width) / 2f  // fully capped -> centre it
        if (left < 0f) left = 0f
        if (left + width > barWidthPx) left = barWidthPx - width         // keep inside the bar
        // A pill wider than the bar pins to 0 and overflows on the right.
        if (left < 0f) left = 0f
        return left to width
    }

    /**
     * A plain edge-to-edge segmented cell clamped to the bar.
     */
    fun segmentRect(slotX: Float, slotWidth: Float, barWidthPx: Float): Pair<Float, Float> {
        if (slotWidth <= 0f || barWidthPx <= 0f) return 0f to 0f
        var left = slotX
        if (left < 0f) left = 0f
        // Same right-edge clamp as pillRect. A slot wider than the bar ends at 0.
        if (left + slotWidth > barWidthPx) left = barWidthPx - slotWidth
        if (left < 0f) left = 0f
        return left to slotWidth
    }
}
