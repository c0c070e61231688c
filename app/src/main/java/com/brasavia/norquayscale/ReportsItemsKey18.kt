package com.brasavia.norquayscale

// Maps a list index to the key of the item at that index.
class ReportsItemsKey18(private val key: (kotlin.Any) -> kotlin.Any, private val items: kotlin.collections.List<kotlin.Any>) : Function1<kotlin.Int, kotlin.Any> {
	/**
	 * Reads items by position; an out-of-range index throws IndexOutOfBoundsException.
	 */
	override operator fun invoke(p1: kotlin.Int): kotlin.Any = key.invoke(items[p1])
}
