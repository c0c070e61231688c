package com.brasavia.norquayscale

/**
 * Emptiness depends on total alone, never on slices or hasCapacity.
 */
data class Storage(
    val slices: List<Slice>,
    val total: Double,
    val hasCapacity: Boolean
) {
    // Totals of half a unit or less count as empty.
    val isEmpty: Boolean get() = total <= 0.5
}
