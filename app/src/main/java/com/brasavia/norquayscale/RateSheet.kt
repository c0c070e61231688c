package com.brasavia.norquayscale

/**
 * Figures the margin on a delivery: what the grain is worth, what it costs to get there.
 *
 * Revenue and cost are per bushel, so the sheet converts the kilograms on a ticket into
 * bushels through the commodity's bushel weight.
 */
data class RateSheet(
    val rates: Map<String, Double> = emptyMap(),           // commodity -> pay/bushel, lowercased keys
    val costs: Map<String, List<CostLine>> = emptyMap(),
    val bushelWeights: Map<String, Double> = emptyMap(), // commodity -> kg/bushel, lowercased
) {
    /**
     * Every lookup goes through this, so it must match the trim-and-lowercase keys built in
     * from().
     */
    private fun key(commodity: String) = commodity.trim().lowercase()

    fun payPerBushel(commodity: String): Double = rates[key(commodity)] ?: 0.0

    /**
     * How many kilograms go into a bushel of this commodity.
     *
     * Resolved in order:
     *   1. a positive weight set on this sheet;
     *   2. the table of standard bushel weights;
     *   3. otherwise 0.0.
     */
    fun kgPerBushel(commodity: String): Double =
        bushelWeights[key(commodity)]?.takeIf { it > 0.0 }
            ?: Bushels.kgPerBushel(commodity)
            ?: 0.0

    /**
     * The weight set on this sheet for this commodity, or 0.0 if none is set.
     */
    fun ownBushelWeight(commodity: String): Double =
        bushelWeights[key(commodity)]?.takeIf { it > 0.0 } ?: 0.0

    fun hasOwnBushelWeight(commodity: String): Boolean = ownBushelWeight(commodity) > 0.0

    /**
     * Bushels carried by [netKg] of this commodity.
     *
     * Zero when the bushel weight is unresolved.
     */
    fun bushels(commodity: String, netKg: Double): Double {
        val kg = kgPerBushel(commodity)
        // Example: 27,216 kg at 27.216 kg/bu gives 1,000 bushels.
        return if (kg > 0.0) netKg / kg else 0.0
    }

    fun bushels(ticket: Ticket): Double = bushels(ticket.commodity, ticket.netKg)

    fun costLines(commodity: String): List<CostLine> = costs[key(commodity)] ?: emptyList()

    /**
     * With no cost lines the cost is 0.0, so margin equals revenue.
     */
    fun costPerBushel(commodity: String): Double = costLines(commodity).sumOf { it.perBushel }

    fun revenue(ticket: Ticket): Double = bushels(ticket) * payPerBushel(ticket.commodity)

    fun cost(ticket: Ticket): Double = bushels(ticket) * costPerBushel(ticket.commodity)

    fun margin(ticket: Ticket): Double = revenue(ticket) - cost(ticket)

    /**
     * A commodity with costs but no pay still counts as priced.
     */
    fun isPriced(commodity: String): Boolean =
        payPerBushel(commodity) > 0.0 || costPerBushel(commodity) > 0.0

    companion object {
        /**
         * Names that differ only in case or spacing share a key, and associate keeps the last one.
         */
        fun from(
            rates: List<CommodityRate>,
            costs: List<CostLine>,
        ) = RateSheet(
            rates = rates.associate { it.commodity.trim().lowercase() to it.payPerBushel },
            costs = costs.groupBy { it.commodity.trim().lowercase() },
            bushelWeights = rates.associate { it.commodity.trim().lowercase() to it.kgPerBushel },
        )
    }
}
