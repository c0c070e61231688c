package com.brasavia.norquayscale

// Maps a list index to the content type of the item at that index.
class ReportsItemsContentType15(private val contentType: (kotlin.Any) -> kotlin.Any?, private val items: kotlin.collections.List<kotlin.Any>) : Function1<kotlin.Int, kotlin.Any?> {
	/**
	 * Items returning equal content types can share composition slots when scrolled.
	 */
	override operator fun invoke(p1: kotlin.Int): kotlin.Any? = contentType.invoke(items[p1])
}
