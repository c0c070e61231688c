package com.brasavia.norquayscale

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/**
 * The color for each commodity.
 *
 * Lookup order:
 *   1. An override the user set themselves (persisted per commodity -- see [set]).
 *   2. The named crop colors below, first by exact key, then by substring match so "Canola" and
 *      "Canola Canadian Ecotype" both read as canola's color.
 *
 * A commodity with neither gets a stable hashed hue, so two unknown crops stay distinguishable and
 * the same one keeps the same color across runs. The empty commodity is plain gray.
 */
object CropColors {

    /** Named crop colors, matched by exact key and then by substring. */
    private val named = linkedMapOf(
        "corn" to Color(0xFF3A86C8),
        "wheat" to Color(0xFFC0392B),
        "durum" to Color(0xFFD98C3F),
        "canola" to Color(0xFFF3C22B),
        "barley" to Color(0xFF3FA34D),
        "soybean" to Color(0xFF7A5230),
        "oat" to Color(0xFFD9C48C),
        "pea" to Color(0xFF8FBF6A),
        "lentil" to Color(0xFF9C7A3C),
        "flax" to Color(0xFF6C7BB5),
        "rye" to Color(0xFF9B6B4A),
        "sunflower" to Color(0xFFE8A317)
    )

    /** Preset swatches to choose a crop color from. */
    val palette = listOf(
        Color(0xFF3A86C8),
        Color(0xFFC0392B),
        Color(0xFFF3C22B),
        Color(0xFF3FA34D),
        Color(0xFF7A5230),
        Color(0xFFE8A317),
        Color(0xFF8FBF6A),
        Color(0xFF6C7BB5),
        Color(0xFF9C7A3C),
        Color(0xFFB4513E),
        Color(0xFF6A4C93),
        Color(0xFF1CA5A5),
        Color(0xFFEE6C4D),
        Color(0xFF8D99AE),
        Color(0xFFD65DB1),
        Color(0xFF2A9D8F)
    )

    val available: Color = Color(0xFFFFFFFF)

    /** User-set colors, keyed by lowercased commodity. Replaced as a whole on every load. */
    @Volatile
    private var overrides: Map<String, Color> = emptyMap()

    /** Load the persisted overrides from prefs; entries whose color does not parse are skipped. */
    fun load(context: Context) {
        // Built off to the side and assigned once, so readers of the volatile field see the old
        // map or the new one, never a half-built one.
        overrides = Prefs.cropColors(context)
            .mapNotNull { (name, hex) ->
                parse(hex)?.let { name.lowercase() to it }
            }
            .toMap()
    }

    /** Persist a user-chosen color for one crop (replacing any previous override for it). */
    fun set(context: Context, commodity: String, color: Color) {
        // The write goes first, then a reload rebuilds the in-memory map. Load lowercases keys, so
        // the commodity's case here doesn't matter.
        Prefs.setCropColor(context, commodity, hex(color))
        load(context)
    }

    /** Whether the user has explicitly colored this crop (as opposed to seeing an auto color). */
    fun override(commodity: String): Color? = overrides[commodity.trim().lowercase()]

    fun of(commodity: String): Color {
        val key = commodity.trim().lowercase()
        if (key.isEmpty()) return Color(0xFFB0B0B0) // no commodity assigned -> neutral gray
        overrides[key]?.let { return it }                                   // user's own color
        named[key]?.let { return it }                                       // exact named match
        // Entries are tried in insertion order, so a name containing two keys takes the earlier
        // key's color.
        named.entries.firstOrNull { key.contains(it.key) }?.let { return it.value } // contains match
        return fallback(key)                                                // stable hashed hue
    }

    private fun fallback(name: String): Color {
        // Kotlin's % keeps the sign of the left side, so -7 % 360 is -7. Adding 360 and taking %
        // again gives 353, always in 0..359.
        val hue = ((name.hashCode() % 360) + 360) % 360  // String.hashCode is the same on every run
        return Color.hsv(hue.toFloat(), 0.55f, 0.75f)
    }

    fun hex(color: Color): String {
        val argb = color.toArgb()
        // Alpha is dropped and only the low 24 bits are printed, so 0x80123456 becomes "#123456".
        return String.format("#%06X", 0xFFFFFF and argb)
    }

    /**
     * parseColor throws on text it can't read, and that becomes null here.
     */
    fun parse(hex: String): Color? = runCatching {
        Color(android.graphics.Color.parseColor(hex.trim()))
    }.getOrNull()
}
