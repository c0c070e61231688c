/*
 * Holds per-commodity, cost, buyer and colony-draw lines plus unpriced names, and recomputes each
 * total by summing those lists on every read.
 */
package com.brasavia.norquayscale

data class MoneyReport(
    val byCommodity: List<MoneyLine> = emptyList(),
    val costs: List<MoneyLine> = emptyList(),
    val buyers: List<BuyerLine> = emptyList(),
    val colonyDraw: List<MoneyLine> = emptyList(),
    val unpriced: List<String> = emptyList()
) {
    val bushels: Double get() = byCommodity.sumOf { it.bushels }
    val revenue: Double get() = byCommodity.sumOf { it.revenue }
    /**
     * Cost comes from the byCommodity lines, not from the costs list.
     */
    val cost: Double get() = byCommodity.sumOf { it.cost }
    val net: Double get() = revenue - cost
    val outstandingValue: Double get() = buyers.sumOf { it.outstandingValue }
    val colonyValue: Double get() = colonyDraw.sumOf { it.revenue }
    /**
     * Costs and unpriced entries are ignored here, so a report holding only those still counts as
     * empty.
     */
    val isEmpty: Boolean get() = byCommodity.isEmpty() && buyers.isEmpty() && colonyDraw.isEmpty()
}
