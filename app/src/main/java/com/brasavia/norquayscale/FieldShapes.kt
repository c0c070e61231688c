/*
 * Draws the mapped fields as filled, outlined polygons on a rounded canvas and reports which field
 * a tap lands on. The tap handler and the draw pass each build a Projection from the same mapped
 * list and canvas size. pathFor and contains both project a field's ring through that Projection.
 */
package com.brasavia.norquayscale

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

// --- Projection + hit-testing shared by the draw pass and the tap handler so a
// tap selects exactly what's drawn. ---

@Composable
fun FieldShapes(
    fields: List<Field>,
    modifier: Modifier = Modifier,
    highlight: String? = null, // name of the field to draw highlighted
    onTapField: (Field) -> Unit = {},
) {
    // Unmapped fields are neither drawn nor tappable, and if no field is mapped the canvas is not
    // composed at all.
    val mapped = fields.filter { it.mapped }
    if (mapped.isEmpty()) return

    Canvas(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF223018))
            .pointerInput(mapped) {
                // Size here is an integer pixel size, hence the conversions, and the projection is
                // rebuilt on each tap so it fits the current canvas.
                detectTapGestures { tap ->
                    val proj = Projection(mapped, size.width.toFloat(), size.height.toFloat(), 12f)
                    // Smallest field first, so a small field lying inside a larger one stays tappable
                    mapped.sortedBy { it.acres }
                        .firstOrNull { it.contains(proj, tap) }
                        ?.let { onTapField(it) }
                }
            }
    ) {
        val proj = Projection(mapped, size.width, size.height, 12f)
        for (f in mapped) {
            val isPick = highlight != null && f.name.equals(highlight, ignoreCase = true)
            val color = parseColor(f.colorHex)
            val path = pathFor(f, proj)
            // Fields are painted in list order, so a later field overlaps an earlier one; the
            // highlighted field gets a denser fill and a thicker white outline.
            if (isPick) {
                drawPath(path, color.copy(alpha = 0.85f))
                drawPath(path, Color.White, style = Stroke(width = 4f))
            } else {
                drawPath(path, color.copy(alpha = 0.55f))
                drawPath(path, color, style = Stroke(width = 2f))
            }
        }
    }
}

private fun parseColor(hex: String): Color = try {
    // A blank hex uses the default here, and a string the platform parser rejects throws and falls
    // to the fixed colour below.
    Color(android.graphics.Color.parseColor(hex.ifBlank { "#4CAF50" }))
} catch (_: Throwable) {
    Color(0xFF6D8B3A)
}

private fun DrawScope.pathFor(field: Field, proj: Projection): Path {
    val path = Path()
    field.ring.forEachIndexed { i, (x, y) ->
        val p = proj.project(x, y)
        if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
    }
    path.close()
    return path
}

// Even-odd ray casting against the projected ring
private fun Field.contains(proj: Projection, tap: Offset): Boolean {
    val pts = ring.map { (x, y) -> proj.project(x, y) }
    var inside = false
    var j = pts.size - 1
    for (i in pts.indices) {
        val a = pts[i]
        val b = pts[j]
        // Toggle when the edge straddles the tap's horizontal line and crosses it right of the
        // tap; straddling means a.y != b.y, so the division is defined. For square (0,0)-(10,10)
        // and tap (5,5), only the right edge counts: one toggle, inside.
        if ((a.y > tap.y) != (b.y > tap.y) &&
            tap.x < (b.x - a.x) * (tap.y - a.y) / (b.y - a.y) + a.x
        ) {
            inside = !inside
        }
        j = i
    }
    return inside
}
