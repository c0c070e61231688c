package com.brasavia.norquayscale

import java.util.Locale

// Stores the new pay under the trimmed, lowercase name and keeps any known bushel weight
// (0.0 when none is known).
internal suspend fun setPay(vm: AppVm, commodity: String, perBushel: Double) {
	val key = commodity.trim().lowercase(Locale.ROOT)
	// Pay and weight are written together, so the current weight is read back first.
	vm.rateDao.upsertRate(
		CommodityRate(
			key,
			perBushel,
			vm.rateSheet.value.bushelWeights[key] ?: 0.0,
		),
	)
}
