/*
 * Delegates to RateSheet.from, combining commodity rates with manual cost lines.
 */
package com.brasavia.norquayscale

internal suspend fun buildRateSheet(
	rates: List<CommodityRate>,
	manualLines: List<CostLine>,
): RateSheet {
	return RateSheet.from(rates, manualLines)
}
