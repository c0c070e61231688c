package com.brasavia.norquayscale

// kg -> bushels conversion. A bushel is a volume, so the weight of a bushel depends on the
// crop.
object Bushels {
    // kilograms per bushel
    private val table = linkedMapOf(
        "corn" to 25.4012,
        "wheat" to 27.2155,
        "durum" to 27.2155,
        "soybean" to 27.2155, "soybeans" to 27.2155,
        "rye" to 25.4012,
        "flax" to 25.4012,
        "peas" to 27.2155,
        "lentils" to 27.2155,
        "barley" to 21.7724,
        "canola" to 22.6796,
        "sunflower" to 12.7006,
        "oats" to 15.4221,
    )

    // The commodities offered for selection.
    val commodities = listOf(
        "Corn", "Wheat", "Barley", "Oats", "Soybeans", "Canola",
        "Peas", "Flax", "Rye", "Durum", "Lentils", "Sunflower"
    )

    // kg per bushel for a commodity, matched loosely (e.g. "Spring Wheat" -> wheat).
    fun kgPerBushel(commodity: String): Double? {
        // Trimmed and lowercased so that "Wheat " finds the lowercase table keys.
        val c = commodity.trim().lowercase()
        if (c.isEmpty()) return null
        table[c]?.let { return it }
        // Otherwise takes the first key contained in the name, in table order. "Spring Wheat"
        // gives wheat.
        return table.entries.firstOrNull { c.contains(it.key) }?.value
    }

    fun fromKg(commodity: String, kg: Double): Double {
        // A blank or unknown commodity gives 0 bushels instead of failing.
        val kgPerBu = kgPerBushel(commodity) ?: return 0.0
        // For example, 27215.5 kg of wheat / 27.2155 gives 1000 bushels.
        return kg / kgPerBu
    }
}
