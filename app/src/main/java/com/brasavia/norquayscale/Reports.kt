package com.brasavia.norquayscale

import java.util.Calendar

/** The first year written in a date, or null when there is none. */
private fun yearIn(text: String): Int? = Regex("(19|20)\\d{2}").find(text)?.value?.toInt()

/** The year a load was hauled: the year in its date, else the year it was entered. */
fun yearOf(t: Ticket): Int =
    yearIn(t.dateText) ?: Calendar.getInstance().apply { timeInMillis = t.createdAt }.get(Calendar.YEAR)

/** One row per key: the loads, bushels, revenue and cost at the sheet's rates. */
fun reportRows(tickets: List<Ticket>, sheet: RateSheet, keyOf: (Ticket) -> String): List<ReportRow> =
    tickets.groupBy(keyOf).map { (key, ts) ->
        ReportRow(key, ts.size, ts.sumOf { sheet.bushels(it) }, ts.sumOf { sheet.revenue(it) }, ts.sumOf { sheet.cost(it) })
    }

/**
 * The season's money: priced crops and their cost lines from the season's loads, the buyers'
 * contracts delivered and outstanding, the bushels transferred out of the bins for the farm
 * (undated transfers count for the season) at the crop's pay, and the crops with no rate.
 */
fun moneyReport(tickets: List<Ticket>, sheet: RateSheet, levels: List<BinLevel>, season: Int): MoneyReport {
    val (priced, unpriced) = tickets.filter { yearOf(it) == season }.partition { sheet.isPriced(it.commodity) }
    val costs = priced.flatMap { t -> sheet.costLines(t.commodity).map { it.label to (sheet.bushels(t) to sheet.bushels(t) * it.perBushel) } }
        .groupBy({ it.first }, { it.second })
        .map { (label, bc) -> MoneyLine(label, bc.sumOf { it.first }, 0.0, bc.sumOf { it.second }) }
    val contracts = levels.flatMap { l ->
        l.contracts.map { c ->
            Triple(c, if (c.delivered) maxOf(l.deliveredOn(c), c.bushels) else l.deliveredOn(c), if (l.isFilled(c)) 0.0 else l.outstandingOn(c))
        }
    }
    val buyers = contracts.groupBy { it.first.contractor.trim().ifEmpty { "Unspecified" } }.map { (buyer, cs) ->
        BuyerLine(buyer, cs.sumOf { it.second }, cs.sumOf { it.second * it.first.pricePerBushel },
            cs.sumOf { it.third }, cs.sumOf { it.third * it.first.pricePerBushel })
    }
    val colonyDraw = levels.flatMap { l -> l.transfers.filter { (yearIn(it.dateText) ?: season) == season }.map { l.bin.commodity to it } }
        .groupBy { it.second.destination.trim().ifEmpty { "Unspecified" } }
        .map { (to, ts) -> MoneyLine(to, ts.sumOf { it.second.bushels }, ts.sumOf { it.second.bushels * sheet.payPerBushel(it.first) }, 0.0) }
    return MoneyReport(
        byCommodity = reportRows(priced, sheet, GroupBy.COMMODITY::keyOf).map { MoneyLine(it.label, it.bushels, it.revenue, it.cost) },
        costs = costs,
        buyers = buyers,
        colonyDraw = colonyDraw,
        unpriced = unpriced.map { GroupBy.COMMODITY.keyOf(it) }.distinct(),
    )
}
