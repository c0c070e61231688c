package com.brasavia.norquayscale

import java.util.Locale

// Every commodity name from tickets, rates and cost lines: trimmed, blanks dropped,
// deduplicated ignoring case (first spelling wins) and sorted.
internal suspend fun pricedCommodities(
	tickets: List<Ticket>,
	rates: List<CommodityRate>,
	costLines: List<CostLine>,
): List<String> {
	// Ticket names come first, so their spelling survives; sorting is case-sensitive, so
	// capitalised names precede lowercase.
	return (
		tickets.map { it.commodity }
			+ rates.map { it.commodity }
			+ costLines.map { it.commodity }
	)
		.map { it.trim() }
		.filter { trimmed ->
			trimmed.isNotEmpty()
		}
		.distinctBy { name ->
			name.lowercase(Locale.ROOT)
		}
		.sorted()
}
