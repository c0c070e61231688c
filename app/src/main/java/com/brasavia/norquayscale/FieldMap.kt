package com.brasavia.norquayscale

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds a static satellite image URL of fields from boundaries already on the
 * device.
 *
 * The fields are handed to the renderer as a GeoJSON overlay (Mapbox) or as
 * encoded-polyline paths (Google), and the service returns a cropped,
 * output-sized image.
 */
object FieldMap {
    private const val STYLE = "mapbox/satellite-streets-v12"

    /** True when a map token is set. */
    fun ready(token: String): Boolean = token.isNotBlank()

    /** A Google Maps key (vs a Mapbox token). */
    private fun isGoogle(token: String) = token.trim().startsWith("AIza")

    /**
     * Build a static-image URL for the mapped [fields], or null if there are none.
     * [highlight] is a field name to draw more opaque with a heavier white
     * outline. Pass null to leave them all equal.
     */
    fun url(fields: List<Field>, token: String, width: Int, height: Int,
            highlight: String? = null): String? {
        if (token.isBlank()) return null
        // Unmapped fields are dropped. If none remain there is nothing to frame, so no URL is
        // returned.
        val mapped = fields.filter { it.mapped }
        if (mapped.isEmpty()) return null
        if (isGoogle(token)) return googleUrl(mapped, token, width, height, highlight)
        // One feature per field: the renderer frames the camera to cover them all.
        val features = JSONArray().apply {
            mapped.forEach { f ->
                // Outline + fill in the field's own colour.
                val stroke = f.colorHex.ifBlank { "#4caf50" }
                // Name matching ignores case, so every field sharing the highlighted name is
                // emphasised.
                val isHit = highlight != null && f.name.equals(highlight, ignoreCase = true)
                val fillOpacity = if (isHit) 0.70 else 0.35
                // The hit field gets a white rim so it stands out from its neighbours.
                val rim = if (isHit) "#ffffff" else stroke
                val width = if (isHit) 3 else 1.5
                put(JSONObject().apply {
                    put("type", "Feature")
                    put("properties", JSONObject().apply {
                        put("fill", stroke)
                        put("fill-opacity", fillOpacity)
                        put("stroke", rim)
                        put("stroke-width", width)
                    })
                    put("geometry", JSONObject().apply {
                        put("type", "Polygon")
                        // The ring is explicitly closed.
                        put("coordinates", JSONArray().put(closedRing(f)))
                    })
                })
            }
        }
        // The overlay is positional ("geojson(…)" in the path) with the GeoJSON
        // percent-encoded. auto/ frames the camera to cover the features, with
        // padding so the outline isn't on the edge.
        val geojson = JSONObject().apply {
            put("type", "FeatureCollection")
            put("features", features)
        }.toString()
        // The GeoJSON sits in the URL path, so its braces, quotes and commas must be
        // percent-encoded.
        val overlay = "geojson(" + Uri.encode(geojson) + ")"
        // Clamped before the @2x suffix doubles the output, so a 1280 request returns a 2560-pixel
        // image.
        val w = width.coerceIn(64, 1280)
        val h = height.coerceIn(64, 1280)
        return "https://api.mapbox.com/styles/v1/$STYLE/static/" +
            "$overlay/auto/${w}x$h@2x" +
            "?access_token=$token&padding=30"
    }

    /** Convenience: a map framed on ONE field, highlighted by its name. */
    fun urlFor(field: Field, token: String, width: Int, height: Int): String? =
        if (field.mapped) url(listOf(field), token, width, height, highlight = field.name) else null

    /**
     * Google Maps Static API: each field is an encoded-polyline path styled in
     * its own colour over satellite imagery.
     */
    private fun googleUrl(fields: List<Field>, key: String, width: Int, height: Int,
                          highlight: String?): String {
        // Clamped tighter than the Mapbox branch. scale=2 doubles the returned pixels.
        val w = width.coerceIn(64, 640); val h = height.coerceIn(64, 640)
        return buildString {
            append("https://maps.googleapis.com/maps/api/staticmap?")
            append("size=${w}x$h&scale=2&maptype=satellite")
            fields.forEach { f ->
                val hit = highlight != null && f.name.equals(highlight, ignoreCase = true)
                // take(6) trims any alpha already on the colour, so the appended pair gives
                // exactly RRGGBBAA.
                val rgb = f.colorHex.ifBlank { "#4CAF50" }.removePrefix("#").take(6)
                // 0xRRGGBBAA: translucent fill, solid outline (hit field heavier + white)
                val fill = rgb + (if (hit) "aa" else "66")
                val line = (if (hit) "ffffff" else rgb) + "ff"
                // The whole path value is encoded because the polyline alphabet includes
                // characters such as ? and `, and the | separators would otherwise be read raw.
                append("&path=" + Uri.encode(
                    "fillcolor:0x$fill|color:0x$line|weight:${if (hit) 3 else 2}" +
                    "|enc:${encode(f)}"))
            }
            append("&key=$key")
        }
    }

    /** Google's polyline encoder (precision 1e5), ring closed automatically. */
    private fun encode(f: Field): String {
        // Stored pairs are (lng, lat); the polyline format wants latitude first.
        val ring = f.ring.map { it.second to it.first }.toMutableList() // lat,lng
        if (ring.isNotEmpty() && ring.first() != ring.last()) ring.add(ring.first())
        val out = StringBuilder(); var pl = 0L; var pn = 0L
        for ((lat, lng) in ring) {
            // Each coordinate becomes an integer count of 1e-5 degrees, written as a delta from
            // the previous point (the first from zero). For example, 52.12345 becomes 5212345.
            val la = Math.round(lat * 1e5); val ln = Math.round(lng * 1e5)
            encodeValue(la - pl, out); encodeValue(ln - pn, out); pl = la; pn = ln
        }
        return out.toString()
    }

    private fun encodeValue(value: Long, sb: StringBuilder) {
        // Sign folding: the left shift frees the low bit and inverting marks negatives, so -1
        // becomes 1 and 1 becomes 2.
        var v = value shl 1; if (value < 0) v = v.inv()
        // Emits 5-bit chunks, low first, with 0x20 flagging that more follow, offset by 63 into
        // printable ASCII. For example, 17 folds to 34 and is written as 'a' then '@'.
        while (v >= 0x20) { sb.append(((0x20L or (v and 0x1F)) + 63).toInt().toChar()); v = v shr 5 }
        sb.append((v + 63).toInt().toChar())
    }

    /** The field's ring as [[lng,lat],…], explicitly closed (the first vertex
     *  repeated at the end). */
    private fun closedRing(f: Field): JSONArray {
        val ring = JSONArray()
        f.ring.forEach { (lng, lat) -> ring.put(JSONArray().put(lng).put(lat)) }
        val first = f.ring.firstOrNull()
        // Pair equality compares exact doubles. An empty ring stays empty.
        if (first != null && first != f.ring.lastOrNull()) {
            ring.put(JSONArray().put(first.first).put(first.second))
        }
        return ring
    }
}
