package com.brasavia.norquayscale

// Default content type: none.
object ReportsItemsNull21 : Function1<kotlin.Any?, kotlin.Any?> {
	/**
	 * Ignores the item; every call yields null as the content type.
	 */
	override operator fun invoke(p1: kotlin.Any?): Any? = null
}
