package com.brasavia.norquayscale

// Default content type: none.
object ReportsItemsNull17 : Function1<kotlin.Any?, kotlin.Any?> {
	/**
	 * Always null, so all items fall into one shared content type.
	 */
	override operator fun invoke(p1: kotlin.Any?): Any? = null
}
