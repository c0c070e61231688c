package com.brasavia.norquayscale

/** One labelled line of bushels, revenue and cost, with derived net figures. */
data class MoneyLine(
    val label: String,
    val bushels: Double,
    val revenue: Double,
    val cost: Double,
) {
    val net: Double get() = revenue - cost
    /**
     * Zero or negative bushels give 0.0 instead of dividing by zero.
     */
    val netPerBushel: Double get() = if (bushels > 0.0) net / bushels else 0.0
}
