/*
 * Turns each bin into its level from the same tickets, contracts, rate sheet and transfers,
 * keeping the bins' order.
 */
package com.brasavia.norquayscale

class BinLevelsBuilder {
    fun build(
        bins: List<Bin>,
        tickets: List<Ticket>,
        contracts: List<Contract>,
        sheet: RateSheet,
        transfers: List<Transfer>,
    ): List<BinLevel> {
        return bins.map { it.levelFrom(tickets, contracts, sheet, transfers) }
    }
}
