package com.brasavia.norquayscale

// Maps a list index to the key of the item at that index.
class LoadsRowKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
	/**
	 * Reads items by position; an out-of-range index throws IndexOutOfBoundsException.
	 */
	override fun invoke(index: Int): Any = key(items[index])
}
