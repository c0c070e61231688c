package com.brasavia.norquayscale

import androidx.compose.ui.geometry.Offset
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.tan

// ── Aerial map ────────────────────────────────────────────────────────────
// Fits the mapped field rings into one spherical-Mercator window, maps
// lng/lat onto pixels of that window, and builds the Esri ArcGIS World
// Imagery export URL for the same area.
object Aerial {
    /** Esri World Imagery's export address; a test points it at a place with no picture. */
    var exportUrl = "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/export"

    // ── Map ────────────────────────────────────────────────────────────────
    class Window(fields: List<Field>) {
        /**
         * Only mapped fields count; with none of them, minOf below throws NoSuchElementException.
         */
        private val pts = fields.filter { it.mapped }.flatMap { it.ring }
        private val r = 6378137.0  // WGS84 sphere EPSG:3857 works against (metres)
        private fun lngToX(lng: Double) = r * Math.toRadians(lng)
        private fun latToY(lat: Double) =
            r * ln(tan(Math.toRadians(lat) / 2 + PI / 4))

        // Raw mercator bounds of every mapped point.
        private val rawXMin = lngToX(pts.minOf { it.first })
        private val rawXMax = lngToX(pts.maxOf { it.first })
        private val rawYMin = latToY(pts.minOf { it.second })
        private val rawYMax = latToY(pts.maxOf { it.second })

        // Keep a generous margin around the fields so they're only one part
        // of the whole picture — mostly farmland, not flush to the edges.
        private val padFrac = 0.12
        /**
         * The 150 m floor keeps the window non-zero for a single point or a thin strip. E.g. a 500
         * m span pads by 60 m, which is raised to 150.
         */
        private val padX = ((rawXMax - rawXMin) * padFrac).coerceAtLeast(150.0)
        private val padY = ((rawYMax - rawYMin) * padFrac).coerceAtLeast(150.0)

        // Width:height of the window, clamped to between 1:1 and 2:1.
        val aspect = (((rawXMax - rawXMin) + 2 * padX) / ((rawYMax - rawYMin) + 2 * padY))
            .toFloat().coerceIn(1f, 2f)

        // Then expand ONE axis so the window matches that aspect in
        // spherical-Mercator metres.
        private val cx = (rawXMin + rawXMax) / 2
        private val cy = (rawYMin + rawYMax) / 2
        private val halfX: Double
        private val halfY: Double
        init {
            val hx0 = (rawXMax - rawXMin) / 2 + padX
            val hy0 = (rawYMax - rawYMin) / 2 + padY
            // Grow only the axis that is too short for the clamped aspect. E.g. hx0 600 and hy0
            // 150 give a ratio of 4 against an aspect of 2, so halfY becomes 300.
            if (hx0 / hy0 >= aspect) { halfX = hx0; halfY = hx0 / aspect }
            else { halfY = hy0; halfX = hy0 * aspect }
        }
        private val xMin = cx - halfX; private val xMax = cx + halfX
        private val yMin = cy - halfY; private val yMax = cy + halfY // y north-up

        fun toPixel(lng: Double, lat: Double, w: Float, h: Float): Offset {
            val px = ((lngToX(lng) - xMin) / (xMax - xMin)) * w
            // Pixel y grows downward, so subtract from yMax to keep north at the top.
            val py = ((yMax - latToY(lat)) / (yMax - yMin)) * h
            return Offset(px.toFloat(), py.toFloat())
        }

        // Mercator → WGS84 lng/lat for the export bbox.
        private fun xToLng(x: Double) = Math.toDegrees(x / r)
        private fun yToLat(y: Double) = Math.toDegrees(2 * atan(exp(y / r)) - PI / 2)

        // Esri's keyless World Imagery "export" image for this window.
        fun esriUrl(pxWide: Int): String {
            val pw = pxWide.coerceIn(256, 1280)
            val ph = (pw / aspect).toInt().coerceIn(256, 1280)
            // The bbox is sent in lng/lat (4326), but imageSR 3857 renders it in Mercator, so the
            // image lines up with the linear mapping in toPixel.
            val bb = "${xToLng(xMin)},${yToLat(yMin)},${xToLng(xMax)},${yToLat(yMax)}"
            return exportUrl +
                "?bbox=$bb&bboxSR=4326&imageSR=3857&size=$pw,$ph&format=jpg&f=image"
        }
    }
}
