/*
 * Converts between longitude/latitude and screen pixels using spherical Web Mercator metres around
 * a mutable center and longitude span, and builds an image-export URL for the view. bbox, toPixel
 * and toCoord each project the center to metres, take half the width from spanLng and derive half
 * the height from the aspect ratio. pan and zoomBy change that state, so later calls see the moved
 * or zoomed view.
 */
package com.brasavia.norquayscale

import androidx.compose.ui.geometry.Offset
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.tan

/**
 * Simple world-metres (Web Mercator) view. Pixel <-> coordinate math goes
 * through here, and the same bbox is used for the Esri image fetch.
 */
internal class MapView(var centerLng: Double, var centerLat: Double, var spanLng: Double) {
    private val r = 6378137.0
    private fun lngToX(lng: Double) = r * Math.toRadians(lng)
    private fun latToY(lat: Double) = r * ln(tan(Math.toRadians(lat) / 2 + Math.PI / 4))
    private fun xToLng(x: Double) = Math.toDegrees(x / r)
    private fun yToLat(y: Double) = Math.toDegrees(2 * atan(exp(y / r)) - Math.PI / 2)

    /**
     * With spanLng 360, halfX is r·π, about 20,037,508 m.
     */
    private fun halfX(): Double = (r * Math.toRadians(spanLng)) / 2.0

    /** Returns minLng, minLat, maxLng, maxLat for an image of this aspect. */
    fun bbox(aspect: Double): DoubleArray {
        val cx = lngToX(centerLng)
        val cy = latToY(centerLat)
        val hx = halfX()
        val hy = hx / aspect
        return doubleArrayOf(
            xToLng(cx - hx), yToLat(cy - hy),
            xToLng(cx + hx), yToLat(cy + hy),
        )
    }

    fun toPixel(lng: Double, lat: Double, w: Float, h: Float): Offset {
        val cx = lngToX(centerLng)
        val cy = latToY(centerLat)
        val hx = halfX()
        val hy = (h / w) * hx
        val px = ((lngToX(lng) - (cx - hx)) / (2 * hx)) * w
        // Screen y grows downward, so rows are counted from the top edge cy+hy.
        val py = (((cy + hy) - latToY(lat)) / (2 * hy)) * h
        return Offset(px.toFloat(), py.toFloat())
    }

    fun toCoord(px: Offset, w: Float, h: Float): Pair<Double, Double> {
        val cx = lngToX(centerLng)
        val cy = latToY(centerLat)
        val hx = halfX()
        val hy = (h / w) * hx
        val xm = cx - hx + (px.x / w) * (2 * hx)
        val ym = (cy + hy) - (px.y / h) * (2 * hy)
        return xToLng(xm) to yToLat(ym)
    }

    fun pan(dxPx: Float, dyPx: Float, w: Float) {
        val metresPerPx = (2 * halfX()) / w
        // Dragging right by dx moves the center west by the same metres, and dragging down moves
        // it north.
        centerLng = xToLng(lngToX(centerLng) - dxPx * metresPerPx)
        centerLat = yToLat(latToY(centerLat) + dyPx * metresPerPx)
    }

    fun zoomBy(zoom: Float) {
        spanLng /= zoom
    }

    fun esriUrl(w: Int, h: Int): String {
        // The box is sent in degrees (4326), while the image is requested in Web Mercator (3857).
        val b = bbox(w.toDouble() / h)
        return Aerial.exportUrl +
                "?bbox=${b[0]},${b[1]},${b[2]},${b[3]}&bboxSR=4326&imageSR=3857" +
                "&size=$w,$h&format=jpg&f=image"
    }
}
