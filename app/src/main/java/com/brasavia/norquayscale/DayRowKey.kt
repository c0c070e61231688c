package com.brasavia.norquayscale

// Maps a list index to the key of the item at that index.
class DayRowKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
	/**
	 * An index past the end of items throws; duplicate keys break the lazy list.
	 */
	override fun invoke(index: Int): Any = key(items[index])
}
