package com.brasavia.norquayscale

// Maps a list index to the key of the item at that index.
class MoneyLineKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
	/**
	 * Keys must be unique per list, or the lazy list throws.
	 */
	override fun invoke(index: Int): Any = key(items[index])
}
