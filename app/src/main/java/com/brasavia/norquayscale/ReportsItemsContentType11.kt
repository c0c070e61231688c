package com.brasavia.norquayscale

// Maps a list index to the content type of the item at that index.
class ReportsItemsContentType11(private val contentType: (kotlin.Any) -> kotlin.Any?, private val items: kotlin.collections.List<kotlin.Any>) : Function1<kotlin.Int, kotlin.Any?> {
	/**
	 * Null is an allowed result; items with equal types can reuse compositions.
	 */
	override operator fun invoke(p1: kotlin.Int): kotlin.Any? = contentType.invoke(items[p1])
}
