package com.brasavia.norquayscale

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.abs

// ─────────────────────────────────────────────────────────────────────────────
// Small Canvas charts. Each is a self-contained composable that draws from a
// plain model (Bar / Slice).
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Vertical bar chart with a value label and a category label under each bar.
 * Heights are scaled to the range of the bar values (including zero).
 * [format] formats each bar's value label.
 */
@Composable
fun BarChart(
    bars: List<Bar>,
    modifier: Modifier = Modifier,
    format: (Double) -> String = { String.format(Locale.CANADA, "%,.0f", it) },
) {
    // maxOf and minOf throw on an empty list, so nothing is drawn for no bars.
    if (bars.isEmpty()) return
    val max = bars.maxOf { it.value }.coerceAtLeast(0.0)
    val min = bars.minOf { it.value }
    // The range runs from min(0, smallest) to max(0, largest), so zero is always inside it. The
    // floor of 1 keeps an all-zero list from dividing by zero.
    val range = (max - min.coerceAtMost(0.0)).coerceAtLeast(1.0)
    val onSurface = MaterialTheme.colorScheme.onSurface
    val outline = onSurface.copy(alpha = 0.25f)
    val labelStyle = MaterialTheme.typography.labelSmall

    Column(modifier = modifier) {
        Canvas(modifier = Modifier.fillMaxWidth().height(150.dp).padding(top = 16.dp)) {
            val w = size.width
            val h = size.height
            val barW = w / bars.size
            // The zero baseline sits max/range down from the top. For values 30 and -10, range is
            // 40 and zeroY is 0.75h.
            val zeroY = h * (max / range).toFloat()
            drawLine(outline, Offset(0f, zeroY), Offset(w, zeroY), strokeWidth = 1.5f)
            // Each bar fills 60% of its slot, which leaves a gap between neighbours.
            val slot = barW * 0.6f
            bars.forEachIndexed { i, b ->
                val cx = i * barW + barW / 2f
                val barH = (b.value / range * h).toFloat()
                // A positive bar grows up from the baseline and a negative one hangs below it. For
                // -10 in the example, barH is -0.25h, so top stays at zeroY and the drawn height
                // is its absolute value.
                val top = if (b.value >= 0) zeroY - barH else zeroY
                // The height is kept to at least 2 px so a zero value still shows a sliver on the
                // baseline.
                drawRoundRect(
                    color = b.colour,
                    topLeft = Offset(cx - slot / 2f, top),
                    size = Size(slot, abs(barH).coerceAtLeast(2f)),
                    cornerRadius = CornerRadius(4f, 4f),
                )
            }
        }
        // Value and category labels sit in their own row below the chart,
        // one equal-weight column per bar.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Each column has equal weight, so each label lines up under its own bar's w /
            // bars.size slot.
            bars.forEach { b ->
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(format(b.value), fontWeight = FontWeight.SemiBold, maxLines = 1, style = labelStyle)
                    Text(b.label, maxLines = 1, style = TextStyle(color = onSurface.copy(alpha = 0.7f), fontSize = 9.sp))
                }
            }
        }
    }
}

/**
 * Donut with a label in the centre and a colour-keyed legend alongside. The
 * legend shows each slice's colour, value, and share of the total.
 */
@Composable
fun Donut(
    slices: List<Slice>,
    centerValue: String,
    centerCaption: String,
    modifier: Modifier = Modifier,
    format: (Double) -> String = { String.format(Locale.CANADA, "%,.0f", it) },
) {
    val total = slices.sumOf { it.value }
    // A zero or negative total would make every sweep divide by zero, so the donut and legend are
    // skipped.
    if (total <= 0) return
    val onSurface = MaterialTheme.colorScheme.onSurface
    val bg = MaterialTheme.colorScheme.surface
    val outline = onSurface.copy(alpha = 0.25f)

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Doughnut with the centre value inset.
        Box(modifier = Modifier.size(150.dp), contentAlignment = Alignment.Center) {
            Canvas(modifier = Modifier.size(150.dp)) {
                // The pie is a square of the smaller side, centred by ox and oy.
                val stroke = size.minDimension
                val ox = (size.width - stroke) / 2f
                val oy = (size.height - stroke) / 2f
                // Arcs start at twelve o'clock (-90°) and run clockwise, each one starting where
                // the last ended.
                var start = -90f
                slices.forEach { s ->
                    val sweep = (s.value / total * 360.0).toFloat()
                    drawArc(s.colour, start, sweep, useCenter = true, topLeft = Offset(ox, oy), size = Size(stroke, stroke))
                    // The outline is drawn after each fill so slice borders stay on top.
                    drawArc(outline, start, sweep, useCenter = true, topLeft = Offset(ox, oy), size = Size(stroke, stroke), style = Stroke(width = 2f))
                    start += sweep
                }
                val r = stroke * 0.30f
                // The hole is a disc in the surface colour, 60% of the diameter across, painted
                // over the slices.
                drawCircle(bg, radius = r, center = Offset(size.width / 2f, size.height / 2f))
                drawCircle(outline, radius = r, center = Offset(size.width / 2f, size.height / 2f), style = Stroke(width = 2f))
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(centerValue, fontWeight = FontWeight.Bold, maxLines = 1, style = MaterialTheme.typography.titleSmall)
                Text(centerCaption, maxLines = 1, style = TextStyle(color = onSurface.copy(alpha = 0.7f), fontSize = 9.sp))
            }
        }
        // Swatch + exact value (+ share) per slice.
        Column(
            modifier = Modifier.weight(1f).padding(start = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            slices.forEach { s ->
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Canvas(modifier = Modifier.size(12.dp)) {
                        drawRoundRect(s.colour, cornerRadius = CornerRadius(3f, 3f))
                        drawRoundRect(outline, cornerRadius = CornerRadius(3f, 3f), style = Stroke(width = 1.5f))
                    }
                    Text("  ${s.label}", modifier = Modifier.weight(1f), maxLines = 1,
                        style = MaterialTheme.typography.bodySmall)
                    // Shares are rounded to whole percent, so they may not add up to 100. Three
                    // equal slices show 33% each.
                    val pct = String.format(Locale.CANADA, "%.0f", s.value / total * 100)
                    Text("${format(s.value)}  ·  $pct%", maxLines = 1, style = labelStyleSmall(onSurface))
                }
            }
        }
    }
}

@Composable
private fun labelStyleSmall(onSurface: Color): TextStyle =
    TextStyle(color = onSurface.copy(alpha = 0.8f), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)

/**
 * Build the storage ring data: one slice per commodity held in the bins,
 * largest first, plus an "Available" slice (capacity − used) when there is
 * free space. The total is the capacity when it is known, else (or when it is less) the stored
 * bushels.
 */
fun storageOf(levels: List<BinLevel>): Storage {
    // Names are trimmed so padded spellings merge, and blank names are grouped as "Grain".
    val byCommodity = levels.groupBy { it.bin.commodity.trim().ifBlank { "Grain" } }
        .mapValues { (_, b) -> b.sumOf { it.currentBushels } }
        .filterValues { it > 0.5 }
        .toList()
        .sortedByDescending { it.second }
    // used sums every bin, including commodities filtered out above.
    val used = levels.sumOf { it.currentBushels }
    val capacity = levels.sumOf { it.bin.capacityBushels }
    val available = (capacity - used).coerceAtLeast(0.0)
    val hasCapacity = capacity > 0.5

    val slices = byCommodity.map { (c, v) -> Slice(c, v, CropColors.of(c)) }.toMutableList()
    if (available > 0.5) slices.add(Slice("Available", available, CropColors.available))
    // With a known capacity, shares are of capacity, and Available fills the rest. Otherwise, or
    // when the bins hold more than it, they are of stored bushels.
    val total = if (hasCapacity) maxOf(capacity, used) else used
    return Storage(slices, total, hasCapacity)
}

/**
 * Storage donut: each commodity held in the bins in its crop colour, with any
 * free capacity as an "Available" arc, and total capacity (or stored bushels)
 * in the centre. Pair with [StorageLegend].
 */
@Composable
fun StorageRing(levels: List<BinLevel>, modifier: Modifier = Modifier, size: Dp = 96.dp) {
    val storage = storageOf(levels)
    if (storage.isEmpty) return
    val onSurface = MaterialTheme.colorScheme.onSurface
    val bg = MaterialTheme.colorScheme.surface
    val outline = onSurface.copy(alpha = 0.25f)
    val total = storage.total

    Box(modifier = Modifier.size(size).then(modifier), contentAlignment = Alignment.Center) {
        // Doughnut
        Canvas(modifier = Modifier.size(size)) {
            // Inside the Canvas, plain `size` is the Dp parameter, so `this.size` is needed for
            // the draw area.
            val diameter = minOf(this.size.width, this.size.height)
            val ox = (this.size.width - diameter) / 2f
            val oy = (this.size.height - diameter) / 2f
            var start = -90f
            storage.slices.forEach { s ->
                val sweep = (s.value / total * 360.0).toFloat()
                drawArc(
                    color = s.colour, startAngle = start, sweepAngle = sweep,
                    useCenter = true, topLeft = Offset(ox, oy), size = Size(diameter, diameter),
                )
                drawArc(
                    color = outline, startAngle = start, sweepAngle = sweep,
                    useCenter = true, topLeft = Offset(ox, oy), size = Size(diameter, diameter),
                    style = Stroke(width = 2f),
                )
                start += sweep
            }
            // Punch the centre to make a doughnut.
            drawCircle(bg, radius = diameter * 0.32f, center = Offset(this.size.width / 2f, this.size.height / 2f))
            drawCircle(outline, radius = diameter * 0.32f, center = Offset(this.size.width / 2f, this.size.height / 2f), style = Stroke(width = 2f))
        }
        // Centre label.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                String.format(Locale.CANADA, "%,.0f", total),
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                style = TextStyle(color = onSurface, fontSize = 13.sp),
            )
            // The caption says "bu total" only when the centre figure is capacity.
            Text(
                if (storage.hasCapacity) "bu total" else "bu",
                maxLines = 1,
                style = TextStyle(color = onSurface.copy(alpha = 0.7f), fontSize = 8.sp),
            )
        }
    }
}

/**
 * Colour-keyed legend for a [StorageRing]: one row per slice (crop + available)
 * with swatch, bushels, and share of the total.
 */
@Composable
fun StorageLegend(levels: List<BinLevel>, modifier: Modifier = Modifier) {
    // The legend rebuilds the same Storage, so its percentages use the ring's total.
    val storage = storageOf(levels)
    if (storage.isEmpty) return
    val onSurface = MaterialTheme.colorScheme.onSurface
    val outline = onSurface.copy(alpha = 0.25f)
    val total = storage.total
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        storage.slices.forEach { s ->
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Canvas(modifier = Modifier.size(12.dp)) {
                    drawRoundRect(s.colour, cornerRadius = CornerRadius(3f, 3f))
                    drawRoundRect(outline, cornerRadius = CornerRadius(3f, 3f), style = Stroke(width = 1.5f))
                }
                Text("  ${s.label}", modifier = Modifier.weight(1f), maxLines = 1, style = MaterialTheme.typography.bodyMedium)
                val bu = String.format(Locale.CANADA, "%,.0f", s.value)
                val pct = String.format(Locale.CANADA, "%.0f", s.value / total * 100)
                Text("$bu bu  ·  $pct%", maxLines = 1, style = TextStyle(color = onSurface.copy(alpha = 0.85f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold))
            }
        }
    }
}
