package com.brasavia.norquayscale

/**
 * Kind of field operation, with its stored key, display label and icon.
 */
enum class FieldOpKind(val key: String, val label: String, val icon: String) {
    /**
     * of() matches stored keys, so renaming a key sends older records to OTHER. PLOW, DISK and
     * CULTIVATE share one icon.
     */
    PLOW("plow", "Plowing", "🛜"),
    DISK("disk", "Disking", "🛜"),
    SEED("seed", "Seeding", "🌱"),
    SPRAY("spray", "Spraying", "💧"),
    FERTILIZE("fertilize", "Fertilizing", "🧪"),
    SWATH("swath", "Swathing", "✂️"),
    HARVEST("harvest", "Harvesting / combining", "🌾"),
    CULTIVATE("cultivate", "Cultivating", "🛜"),
    WATER("water", "Irrigating", "💦"),
    OTHER("other", "Other", "🔧");

    companion object {
        // Unknown keys fall back to OTHER.
        fun of(key: String) = entries.firstOrNull { it.key == key } ?: OTHER
    }
}
