/*
 * Renders every mapped field as a filled, outlined polygon over an aerial image of the same
 * window, and reports which field a tap lands on. Drawing and hit-testing both convert ring points
 * with win.toPixel at the current canvas size, so outlines and tap targets stay aligned. A field
 * is shown as selected when its name matches selected, ignoring case.
 */
package com.brasavia.norquayscale

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * Fields drawn over an ESRI aerial image, tappable.
 *
 * The image covers the same lng/lat box the fields are projected
 * across (Aerial.Window), so ring points map straight to pixels
 * without any projection maths in here.
 */
@Composable
fun FieldAerial(
    fields: List<Field>,
    modifier: Modifier = Modifier,
    selected: String? = null,
    onTapField: (Field) -> Unit = {},
) {
    val mapped = fields.filter { it.mapped }
    // With nothing mapped the composable emits no layout at all, and no Window is built from an
    // empty list.
    if (mapped.isEmpty()) return
    val win = Aerial.Window(mapped)
    val ctx = LocalContext.current

    Box(
        modifier
            .aspectRatio(win.aspect)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF243018)),
    ) {
        // FillBounds stretches the image over the whole box without cropping, so its pixels line
        // up with toPixel's full-width, full-height mapping.
        AsyncImage(
            model = ImageRequest.Builder(ctx)
                .data(win.esriUrl(1024))
                .crossfade(true)
                .build(),
            contentDescription = "Yard from the air",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
        )

        // Keying pointerInput on mapped restarts the tap detector when the list changes, so taps
        // are never tested against stale rings.
        Canvas(
            Modifier
                .fillMaxSize()
                .pointerInput(mapped) {
                    detectTapGestures { tap ->
                        // Smallest field under the finger wins
                        val hit = mapped
                            .sortedBy { it.acres }
                            .firstOrNull { it.contains(win, tap, size.width.toFloat(), size.height.toFloat()) }
                        // Sorting by acres means a 2-acre paddock drawn inside a 40-acre field
                        // takes the tap; taps outside every field are ignored.
                        if (hit != null) onTapField(hit)
                    }
                },
        ) {
            mapped.forEach { f ->
                val isSel = selected?.equals(f.name, ignoreCase = true) == true
                val colour = parseColour(f.colorHex)
                val path = Path().apply {
                    f.ring.forEachIndexed { i, (lng, lat) ->
                        val p = win.toPixel(lng, lat, size.width, size.height)
                        if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y)
                    }
                    // close() joins the last point back to the first, so rings need not repeat
                    // their opening point.
                    close()
                }
                // The selected field gets a denser fill (0.55 against 0.38) as well as the white,
                // thicker outline below.
                drawPath(path, colour.copy(alpha = if (isSel) 0.55f else 0.38f))
                drawPath(
                    path,
                    color = if (isSel) Color.White else colour,
                    style = Stroke(width = if (isSel) 5f else 2.5f),
                )
            }
        }
    }
}

/**
 * Each edge runs from point j to point i, and j starts at the last point so the closing edge is
 * tested too. The tap toggles inside for every edge that straddles its horizontal line and crosses
 * it to the tap's right. The straddle check guarantees a.y differs from b.y, so the division never
 * divides by zero. An empty ring returns false.
 */
private fun Field.contains(win: Aerial.Window, tap: Offset, w: Float, h: Float): Boolean {
    // Even-odd point-in-polygon test, in pixel space
    val pts = ring.map { win.toPixel(it.first, it.second, w, h) }
    var inside = false
    var j = pts.size - 1
    for (i in pts.indices) {
        val a = pts[i]; val b = pts[j]
        if ((a.y > tap.y) != (b.y > tap.y) &&
            tap.x < (b.x - a.x) * (tap.y - a.y) / (b.y - a.y) + a.x
        ) inside = !inside
        j = i
    }
    return inside
}

/**
 * A blank hex falls back to a default green, and any hex that fails to parse gets the olive
 * fallback instead.
 */
private fun parseColour(hex: String) = try {
    Color(AndroidColor.parseColor(hex.ifBlank { "#4CAF50" }))
} catch (_: Throwable) { Color(0xFF6D8B3A) }
