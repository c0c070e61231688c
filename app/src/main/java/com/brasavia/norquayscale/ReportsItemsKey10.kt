package com.brasavia.norquayscale

// Maps a list index to the key of the item at that index.
class ReportsItemsKey10(private val key: (kotlin.Any) -> kotlin.Any, private val items: kotlin.collections.List<kotlin.Any>) : Function1<kotlin.Int, kotlin.Any> {
	/**
	 * An index past the end of items throws; duplicate keys break the lazy list.
	 */
	override operator fun invoke(p1: kotlin.Int): kotlin.Any = key.invoke(items[p1])
}
