package com.brasavia.norquayscale

// Default content type: none.
object ReportsItemsNull25 : Function1<kotlin.Any?, kotlin.Any?> {
	/**
	 * Constant null, so every item shares a single content type.
	 */
	override operator fun invoke(p1: kotlin.Any?): Any? = null
}
