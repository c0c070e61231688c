package com.brasavia.norquayscale

import java.util.Locale

// Stores the new weight under the trimmed, lowercase name and keeps the commodity's current pay.
internal suspend fun setBushelWeight(vm: AppVm, commodity: String, kgPerBushel: Double) {
	// Padded or differently cased names share one key, e.g. " Wheat " becomes "wheat".
	val key = commodity.trim().lowercase(Locale.ROOT)
	vm.rateDao.upsertRate(
		CommodityRate(
			key,
			vm.rateSheet.value.payPerBushel(commodity),
			kgPerBushel,
		),
	)
}
