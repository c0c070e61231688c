package com.brasavia.norquayscale

// Maps a list index to the key of the item at that index.
class ReportsItemsKey14(private val key: (kotlin.Any) -> kotlin.Any, private val items: kotlin.collections.List<kotlin.Any>) : Function1<kotlin.Int, kotlin.Any> {
	/**
	 * Key must be non-null and unique across items; a bad index throws.
	 */
	override operator fun invoke(p1: kotlin.Int): kotlin.Any = key.invoke(items[p1])
}
