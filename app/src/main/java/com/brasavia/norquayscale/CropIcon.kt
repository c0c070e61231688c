package com.brasavia.norquayscale

/**
 * A small emoji glyph per commodity. Derived from the commodity name with the same loose substring
 * match as [CropColors], so a custom commodity like "Canola Canadian Ecotype" still picks up the
 * canola flower. Unknown crops fall back to a generic sheaf; an empty commodity gets no glyph.
 */
object CropIcon {
    // Non-grain structures, keyed by a substring matched against the bin NAME.
    // Checked before the commodity icons so a "CKN 2" bin shows a chicken even though
    // its commodity ("Chicken") matches none of the crop keys and would otherwise fall to sheaf.
    // A "S<number>" shed (S1, S 2, ...) gets a house -- regex on the trimmed name.
    private val structures = linkedMapOf(
        "ckn" to "\uD83D\uDC14",       // chicken
        "chick" to "\uD83D\uDC14",     // chicken
        "hog" to "\uD83D\uDC16",       // pig
        "pig" to "\uD83D\uDC16",       // pig
        "cattle" to "\uD83D\uDC04",    // cow
        "shed" to "\uD83C\uDFE0"        // house (the S<n> shed case is handled by regex below)
    )
    /**
     * Must match the whole name, ignoring case: "S1" and "s 12" match, but "S1 north" and "Shop"
     * don't.
     */
    private val shed = Regex("""^s\s*\d+$""", RegexOption.IGNORE_CASE)

    // More specific keys first in the match loop (e.g. "durum" before the generic "wheat").
    private val icons = linkedMapOf(
        "corn" to "\uD83C\uDF3D",        // ear of corn
        "soybean" to "\uD83E\uDED8",     // beans
        "lentil" to "\uD83E\uDED8",      // beans
        "pea" to "\uD83E\uDEDB",         // pea pod
        "canola" to "\uD83C\uDF3C",      // blossom
        "sunflower" to "\uD83C\uDF3B",   // sunflower
        "flax" to "\uD83E\uDEBB",
        "oat" to "\uD83E\uDD63",         // bowl with spoon
        "rye" to "\uD83C\uDF5E",         // bread
        "barley" to "\uD83C\uDF3F",      // herb
        "durum" to "\uD83C\uDF3E",
        "wheat" to "\uD83C\uDF3E"        // sheaf -- also the generic fallback below
    )

    /** Glyph for a whole bin tile: a non-grain structure by name if it matches (S<n> shed, CKN pen,
     *  pig shed, ...), otherwise fall back to the commodity grain glyph. */
    fun forBin(name: String, commodity: String): String {
        // Trimmed first so the anchored shed regex isn't defeated by stray spaces.
        val n = name.trim()
        if (shed.matches(n)) return "\uD83C\uDFE0"  // house for an "S<number>" shed
        // Case-insensitive substring match against the name, tried in map order, so the first
        // matching key wins.
        structures.entries.firstOrNull { n.contains(it.key, ignoreCase = true) }?.let { return it.value }
        return of(commodity)
    }

    /** Glyph for a commodity, or "" when the commodity is empty. */
    fun of(commodity: String): String {
        // Lowercased because the icon keys are lowercase and contains() here is case-sensitive.
        val key = commodity.trim().lowercase()
        if (key.isEmpty()) return ""  // no commodity -> no icon
        // Any non-empty commodity that matches no key gets the sheaf, the same glyph as wheat.
        return icons.entries.firstOrNull { key.contains(it.key) }?.value ?: "\uD83C\uDF3E"
    }
}
