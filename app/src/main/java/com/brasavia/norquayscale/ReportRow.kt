/*
 * One report line's totals; net is recomputed from revenue minus cost on every read.
 */
package com.brasavia.norquayscale

data class ReportRow(
    val label: String,
    val loads: Int,
    val bushels: Double,
    val revenue: Double,
    val cost: Double,
) {
    val net get() = revenue - cost
}
