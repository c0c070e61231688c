package com.brasavia.norquayscale

// Maps a list index to the key of the item at that index.
class ReportsItemsKey2(private val key: (kotlin.Any) -> kotlin.Any, private val items: kotlin.collections.List<kotlin.Any>) : Function1<kotlin.Int, kotlin.Any> {
	/**
	 * Throws IndexOutOfBoundsException for an index outside items; lazy list keys must stay
	 * unique.
	 */
	override operator fun invoke(p1: kotlin.Int): kotlin.Any = key.invoke(items[p1])
}
