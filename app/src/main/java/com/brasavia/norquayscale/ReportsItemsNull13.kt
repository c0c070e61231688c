package com.brasavia.norquayscale

// Default content type: none.
object ReportsItemsNull13 : Function1<kotlin.Any?, kotlin.Any?> {
	/**
	 * Ignores its argument, so every item gets the same null content type.
	 */
	override operator fun invoke(p1: kotlin.Any?): Any? = null
}
