package com.brasavia.norquayscale

import androidx.room.Entity
import androidx.room.PrimaryKey
import org.json.JSONArray

/** One field a farm farms — its map shape, its crop and its acres. */
@Entity(tableName = "fields")
data class Field(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String = "",
    val code: String = "",
    val commodity: String = "",
    val acres: Double = 0.0,
    /** The ring as a JSON array of coordinate pairs. */
    val boundary: String = "",
    val colorHex: String = "",
    val notes: String = "",
) {
    /**
     * The boundary parsed into coordinate pairs, in the order they are stored;
     * empty when it cannot be parsed.
     */
    val ring: List<Pair<Double, Double>>
        get() = runCatching {
            // An empty or malformed boundary throws here, and runCatching turns that, or a
            // non-numeric pair, into an empty ring.
            val pairs = JSONArray(boundary)
            (0 until pairs.length()).map { i ->
                val pair = pairs.getJSONArray(i)
                pair.getDouble(0) to pair.getDouble(1)
            }
        }.getOrDefault(emptyList())

    /** Worth drawing at all — a field with two points is a sketch, not a field. */
    val mapped: Boolean get() = ring.size >= 3

    /** The average of the ring's points, or null when there are none. */
    val centroid: Pair<Double, Double>?
        get() {
            // Read once, because each ring access parses the JSON again.
            val ring = ring
            if (ring.isEmpty()) return null
            // Points (0,0), (2,0), (2,2), (0,2) give (1,1); a closing point repeated counts twice.
            return ring.sumOf { it.first } / ring.size to ring.sumOf { it.second } / ring.size
        }
}
