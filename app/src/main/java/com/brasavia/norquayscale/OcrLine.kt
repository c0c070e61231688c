package com.brasavia.norquayscale

import kotlin.math.abs

/**
 * One OCR'd line of text with the bounding box it occupies on the captured
 * image.
 */
data class OcrLine(
    val text: String,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int
) {
    val centerY: Int get() = (top + bottom) / 2
    /**
     * A zero-height box counts as 1, so its row tolerance never drops to zero.
     */
    val height: Int get() = (bottom - top).coerceAtLeast(1)

    /** True when the two boxes sit on the same printed row. */
    fun sharesRowWith(other: OcrLine): Boolean {
        // Centres may differ by up to 60% of the taller box. For example, heights 20 and 30 allow
        // a difference of 18.
        val tolerance = maxOf(height, other.height) * 0.6
        return abs(centerY - other.centerY) <= tolerance
    }
}
