/*
 * Loads one field by id, shows a satellite image for a map window held in a MapView, and lets the
 * user place boundary corners on a canvas over it before writing them back to the field. Pan and
 * zoom gestures change the MapView and bump a version counter, which rebuilds the image URL. Taps
 * go through captureTaps, which adds to the shared points list. It gets the canvas size through
 * the two remembered State objects. Save turns the points into a JSON array of [lon, lat] pairs,
 * stores it on a copy of the field and leaves the screen.
 */
package com.brasavia.norquayscale

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import coil.compose.AsyncImage
import coil.request.ImageRequest
import org.json.JSONArray

// Screen for drawing a field boundary on a satellite map: pan/zoom the map, tap to drop corners,
// undo/clear, and Save stores the ring onto the field (fewer than three corners clears it).
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BoundaryEditorScreen(vm: AppVm, fieldId: Long, nav: NavController) {
    val fields by vm.fields.collectAsStateWithLifecycle()
    // Keyed on fieldId, so a new id resets this to null and the old field is not shown while the
    // new one loads.
    var field by remember(fieldId) { mutableStateOf<Field?>(null) }
    LaunchedEffect(fieldId) { field = vm.loadField(fieldId) }
    val current = field
    // The remembered view and points below are only created after the load finishes, so they are
    // seeded from the loaded field rather than from null.
    if (current == null) {
        Box(Modifier.fillMaxSize())
        return
    }

    // Start at the field's own centroid, else the average of all known centroids, else a fixed default.
    val centroid = current.centroid ?: run {
        val centroids = fields.mapNotNull { it.centroid }
        if (centroids.isEmpty()) {
            -97.99 to 49.99
        } else {
            // Averages each component on its own. For example, (-98, 50) and (-96, 52) give (-97,
            // 51).
            centroids.sumOf { it.first } / centroids.size to centroids.sumOf { it.second } / centroids.size
        }
    }
    // Remembered with no key, so later changes to fields or the centroid do not move the map after
    // it is created. The third argument is smaller when the field is already mapped.
    val view = remember { MapView(centroid.first, centroid.second, if (current.mapped) 0.03 else 0.08) }
    // Copies the field's ring into a snapshot list, so edits recompose the canvas and leave the
    // field untouched until Save.
    val points = remember { mutableStateListOf<Pair<Double, Double>>().apply { addAll(current.ring) } }
    // The size is kept as State objects, not plain values. captureTaps runs in a pointerInput
    // keyed on Unit that starts once, so it must read the size through these to see later resizes.
    val canvasWState = remember { mutableStateOf(1f) }
    val canvasHState = remember { mutableStateOf(1f) }
    var canvasW by canvasWState
    var canvasH by canvasHState
    // Bumped on every transform gesture. It is a key of the url below, so each pan or zoom asks
    // for a new image.
    var version by remember { mutableStateOf(0) }

    fun save() {
        val arr = JSONArray()
        // Two points give a string like [[lon1,lat1],[lon2,lat2]], in the order they were tapped.
        for ((lon, lat) in points) arr.put(JSONArray().put(lon).put(lat))
        // With fewer than three points the boundary is saved as an empty string, so Clear followed
        // by Save removes the boundary.
        vm.saveField(current.copy(boundary = if (points.size >= 3) arr.toString() else ""))
        nav.popBackStack()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(current.name, maxLines = 1) },
                navigationIcon = {
                    IconButton(onClick = { nav.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        },
        bottomBar = {
            Surface(tonalElevation = 3.dp) {
                Row(
                    Modifier.fillMaxWidth().padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    OutlinedButton(
                        onClick = { if (points.isNotEmpty()) points.removeAt(points.lastIndex) },
                        enabled = points.isNotEmpty()
                    ) { Text("Undo") }
                    OutlinedButton(onClick = { points.clear() }, enabled = points.isNotEmpty()) { Text("Clear") }
                    Spacer(Modifier.weight(1f))
                    Button(onClick = { save() }) { Text("Save") }
                }
            }
        }
    ) { padding ->
        Box(
            Modifier
                .padding(padding)
                .fillMaxSize()
                .background(Color(0xFF243018))
                .onSizeChanged {
                    // These are pixel sizes. They feed the image request size, the pan conversion
                    // and the tap handler.
                    canvasW = it.width.toFloat()
                    canvasH = it.height.toFloat()
                }
        ) {
            val context = LocalContext.current
            // Satellite image request is capped at 1100 px on the long side.
            val url = remember(version, canvasW, canvasH) {
                // The size is still the initial 1f before the first layout, so no image is
                // requested until the box has been measured.
                if (canvasW <= 1f) {
                    null
                } else {
                    // A 1080×2200 canvas gives a scale of 0.5 and a 540×1100 request. Canvases
                    // already under 1100 px keep a scale of 1.
                    val scale = (1100f / maxOf(canvasW, canvasH)).coerceAtMost(1f)
                    view.esriUrl((canvasW * scale).toInt(), (canvasH * scale).toInt())
                }
            }
            if (url != null) {
                // FillBounds stretches the image over the whole box, so image pixels line up with
                // the canvas coordinates used by toPixel.
                AsyncImage(
                    model = ImageRequest.Builder(context).data(url).crossfade(false).build(),
                    contentDescription = "Satellite",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds
                )
            }
            Canvas(
                Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        // Each gesture event pans by the pixel delta, then applies the zoom
                        // factor. The event's rotation and centroid are ignored.
                        detectTransformGestures { _, pan, zoom, _ ->
                            view.pan(pan.x, pan.y, canvasW)
                            view.zoomBy(zoom)
                            version++
                        }
                    }
                    .pointerInput(Unit) { captureTaps(points, view, canvasWState, canvasHState) }
            ) {
                // With no corners there is nothing to draw.
                if (points.isEmpty()) return@Canvas
                val px = points.map { (lon, lat) -> view.toPixel(lon, lat, size.width, size.height) }
                // One corner draws only its marker. Two draw an open line. Three or more are
                // closed into a polygon, so the fill covers the enclosed area.
                if (px.size >= 2) {
                    val path = Path().apply {
                        moveTo(px.first().x, px.first().y)
                        px.drop(1).forEach { lineTo(it.x, it.y) }
                        if (px.size >= 3) close()
                    }
                    // A translucent fill is drawn first, then an opaque 4 px outline on top, so
                    // the edge stays visible over the fill.
                    drawPath(path, Color(0x5533C1FF))
                    drawPath(path, Color(0xFF33C1FF), style = Stroke(4f))
                }
                px.forEachIndexed { i, o ->
                    drawCircle(Color.White, 11f, o)
                    // The first corner is green and all later ones are blue, each on a white disc
                    // 3 px wider in radius.
                    drawCircle(Color(if (i == 0) 0xFF2E7D32 else 0xFF1565C0), 8f, o)
                }
            }
            // The corner count overlay is drawn last, so it sits above the image and the canvas.
            Surface(Modifier.padding(10.dp), color = Color(0xAA000000)) {
                Text(
                    "${points.size} corners · tap to add",
                    color = Color.White,
                    modifier = Modifier.padding(8.dp)
                )
            }
        }
    }
}

// Inverse Web Mercator: projected y (radians) to latitude in degrees.
private fun invMerc(y: Double): Double = Math.toDegrees(2 * Math.atan(Math.sinh(y)))
