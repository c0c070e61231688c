/*
 * Holds one field's harvest totals and derives tonnes, bushels per acre and cost per acre from
 * them.
 */
package com.brasavia.norquayscale

/** What one field produced. */
data class FieldHarvest(
    val fieldInfo: Field,
    val loads: Int,
    val bushels: Double,
    val netKg: Double,
    val opCost: Double
) {
    val tonnes: Double get() = netKg / 1000.0
    /**
     * Acres of zero or less give 0.0 instead of a division; for example, 4,500 bushels over 90
     * acres gives 50.
     */
    val bushelsPerAcre: Double get() = if (fieldInfo.acres > 0) bushels / fieldInfo.acres else 0.0
    val costPerAcre: Double get() = if (fieldInfo.acres > 0) opCost / fieldInfo.acres else 0.0
}
