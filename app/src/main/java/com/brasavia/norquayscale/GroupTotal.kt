package com.brasavia.norquayscale

/** Loads, weight and money summed into one bucket. */
data class GroupTotal(
    val key: String,
    val loads: Int,
    val netKg: Double,
    val bushels: Double,
    val revenue: Double,
    val cost: Double,
) {
    /**
     * Assumes netKg is in kilograms, so 25,000 kg reads as 25.0 tonnes.
     */
    val tonnes: Double get() = netKg / 1000.0
    /**
     * Goes negative when cost exceeds revenue, and reads 0 when neither has been entered.
     */
    val margin: Double get() = revenue - cost
    /** Revenue or cost has actually been entered for this group. */
    val priced: Boolean get() = revenue > 0.0 || cost > 0.0
}
