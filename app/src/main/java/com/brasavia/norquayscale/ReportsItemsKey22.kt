package com.brasavia.norquayscale

// Maps a list index to the key of the item at that index.
class ReportsItemsKey22(private val key: (kotlin.Any) -> kotlin.Any, private val items: kotlin.collections.List<kotlin.Any>) : Function1<kotlin.Int, kotlin.Any> {
	/**
	 * Keys must be unique per list, or the lazy list throws.
	 */
	override operator fun invoke(p1: kotlin.Int): kotlin.Any = key.invoke(items[p1])
}
