/*
 * Fits the points of every field ring into a w by h canvas inset by pad, using one scale for both
 * axes and centring the result with north up. Longitude is scaled by the cosine of the middle
 * latitude as a rough equirectangular correction. At least one ring point is needed, since minOf
 * throws on an empty list.
 */
package com.brasavia.norquayscale

import androidx.compose.ui.geometry.Offset
import kotlin.math.cos

internal class Projection(fields: List<Field>, val w: Float, val h: Float, val pad: Float) {
    private val pts = fields.flatMap { it.ring }
    private val minLng = pts.minOf { it.first }; private val maxLng = pts.maxOf { it.first }
    private val minLat = pts.minOf { it.second }; private val maxLat = pts.maxOf { it.second }
    private val lngScale = cos(Math.toRadians((minLat + maxLat) / 2.0)) // approximate equirectangular
    /**
     * The floor stops a division by zero when all points share a longitude or latitude.
     */
    private val spanX = ((maxLng - minLng) * lngScale).coerceAtLeast(1e-6)
    private val spanY = (maxLat - minLat).coerceAtLeast(1e-6)
    /**
     * The smaller axis scale keeps the aspect ratio. For example, w=400, h=300, pad=20, spanX=0.01
     * and spanY=0.02 give 36000 and 13000, so 13000 is used.
     */
    private val scale = minOf((w - 2 * pad) / spanX, (h - 2 * pad) / spanY)
    private val offX = (w - spanX * scale) / 2.0
    private val offY = (h - spanY * scale) / 2.0

    // (lng, lat) -> canvas point; north up
    fun project(lng: Double, lat: Double) = Offset(
        (offX + (lng - minLng) * lngScale * scale).toFloat(),
        (offY + (maxLat - lat) * scale).toFloat()
    )
}
