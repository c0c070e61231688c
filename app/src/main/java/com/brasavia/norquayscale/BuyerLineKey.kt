package com.brasavia.norquayscale

// Maps a list index to the key of the item at that index.
class BuyerLineKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
	/**
	 * Compose requires each key to be unique within the list.
	 */
	override fun invoke(index: Int): Any = key(items[index])
}
