package com.brasavia.norquayscale

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.cos

/**
 * Import field boundaries from a file.
 *
 * Two shapes are recognised, chosen by what the file's content looks like (not
 * by its extension):
 *
 *   GeoJSON   a FeatureCollection with Polygon / MultiPolygon geometry.
 *             Coordinates are WGS84 [longitude, latitude], the GeoJSON rule
 *             this app stores unconverted.
 *
 *   FarmOps   a JSON array of fields whose boundary is a list of {lat,lng}
 *             points.
 *
 * Properties are read defensively (name / Name / field_name, and so on) because
 * exporters spell them differently; a field with no name gets one.
 */
object FieldImport {

    /** Read and parse a document into fields. Throws with a farmer-readable message. */
    fun read(context: Context, uri: Uri): List<Field> {
        // use closes the stream. The whole file is read into memory and decoded as UTF-8. A null
        // stream becomes the farmer-facing error.
        val text = context.contentResolver.openInputStream(uri)?.use {
            it.readBytes().decodeToString()
        } ?: error("Could not open that file")
        return parse(text)
    }

    /** Parse either supported shape from raw text. */
    internal fun parse(text: String): List<Field> {
        val trimmed = text.trim()
        return when {
            // GeoJSON is recognised by CONTENT, not trusted from the extension.
            trimmed.contains("\"features\"") -> geoJson(trimmed)
            // Only reached when no "features" key appears, so an array that mentions that key
            // anywhere is still parsed as GeoJSON.
            trimmed.startsWith("[") -> farmOpsArray(trimmed)
            else -> error("That file is not fields I can read — export it as GeoJSON.")
        }
    }

    // ── GeoJSON ───────────────────────────────────────────────────────────

    private fun geoJson(text: String): List<Field> {
        // A collection without a features array yields an empty list, not an error.
        val features = JSONObject(text).optJSONArray("features") ?: JSONArray()
        val out = ArrayList<Field>()
        for (i in 0 until features.length()) {
            val feature = features.getJSONObject(i)
            val props = feature.optJSONObject("properties") ?: JSONObject()
            // Features without a usable outer ring are skipped. The fallback name still uses the
            // raw index, so numbering can have gaps.
            val ring = firstRing(feature.optJSONObject("geometry")) ?: continue

            val name = props.optString("name").ifBlank { props.optString("Name") }
                .ifBlank { props.optString("field_name") }
                .ifBlank { "Field ${i + 1}" }

            // Missing, zero, negative or non-numeric acres fall back to the area computed from the
            // ring.
            out += Field(
                name = name,
                code = props.optString("code"),
                commodity = props.optString("commodity").ifBlank { props.optString("crop") },
                acres = props.optDouble("acres", 0.0).takeIf { it > 0 } ?: acresOf(ring),
                boundary = ring.toString(),
                colorHex = props.optString("field_color").ifBlank { props.optString("color") }
            )
        }
        return out
    }

    /** Outer ring of the first polygon, whether Polygon or MultiPolygon. */
    private fun firstRing(geometry: JSONObject?): JSONArray? {
        geometry ?: return null
        val coords = geometry.optJSONArray("coordinates") ?: return null
        // Inner rings (holes) and every polygon after the first are dropped. A MultiPolygon's area
        // therefore covers only its first part.
        return when (geometry.optString("type")) {
            "Polygon" -> coords.optJSONArray(0)
            "MultiPolygon" -> coords.optJSONArray(0)?.optJSONArray(0)
            else -> null
        }
    }

    // ── FarmOps export ────────────────────────────────────────────────────

    private fun farmOpsArray(text: String): List<Field> {
        val array = JSONArray(text)
        val out = ArrayList<Field>()
        for (i in 0 until array.length()) {
            val f = array.optJSONObject(i) ?: continue
            // boundary_coords wins over boundary when both are present.
            val ring = ringFromLatLng(f.optJSONArray("boundary_coords")
                ?: f.optJSONArray("boundary")) ?: continue
            out += Field(
                name = f.optString("name").ifBlank { "Field ${i + 1}" },
                code = f.optString("code"),
                acres = f.optDouble("acres", 0.0),
                boundary = ring.toString(),
                colorHex = f.optString("field_color").ifBlank { f.optString("color") }
            )
        }
        return out
    }

    /** Re-order {lat,lng} pairs to the GeoJSON [lng,lat] this app stores. */
    private fun ringFromLatLng(points: JSONArray?): JSONArray? {
        points ?: return null
        // Three points are required both before and after non-object entries are skipped, the
        // minimum for a polygon.
        if (points.length() < 3) return null
        return JSONArray().also { ring ->
            for (i in 0 until points.length()) {
                val p = points.optJSONObject(i) ?: continue
                ring.put(JSONArray().put(p.optDouble("lng")).put(p.optDouble("lat")))
            }
        }.takeIf { it.length() >= 3 }
    }

    // ── Area ──────────────────────────────────────────────────────────────

    /**
     * Planar area in acres from a lng/lat ring via the shoelace formula.
     * Degrees are scaled to metres locally (lng by cos of the mean latitude).
     */
    internal fun acresOf(ring: JSONArray): Double {
        val n = ring.length()
        if (n < 3) return 0.0
        // Mean latitude sets the longitude scale. A closing vertex that repeats the first is
        // counted twice in this mean.
        val latOfCentre = (0 until n).sumOf { ring.getJSONArray(it).getDouble(1) } / n
        val metresPerDegLat = 111_132.0
        // At 50°N a degree of longitude is about 111,320 × 0.643 ≈ 71,550 m.
        val metresPerDegLng = 111_320.0 * cos(Math.toRadians(latOfCentre))
        var sum = 0.0
        for (i in 0 until n) {
            val a = ring.getJSONArray(i)
            // The modulo wraps the last vertex back to the first, so open and closed rings give
            // the same sum. A repeated closing point adds only a zero-length edge.
            val b = ring.getJSONArray((i + 1) % n)
            val ax = a.getDouble(0) * metresPerDegLng; val ay = a.getDouble(1) * metresPerDegLat
            val bx = b.getDouble(0) * metresPerDegLng; val by = b.getDouble(1) * metresPerDegLat
            sum += ax * by - bx * ay
        }
        // abs makes the result independent of winding direction.
        return abs(sum) / 2.0 / 4_046.8564224 // square metres → acres
    }
}
