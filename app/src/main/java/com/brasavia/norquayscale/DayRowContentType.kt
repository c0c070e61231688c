package com.brasavia.norquayscale

// Maps a list index to the content type of the item at that index.
class DayRowContentType(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
	/**
	 * Null is an allowed result; items with equal types can reuse compositions.
	 */
	override fun invoke(index: Int): Any? = contentType(items[index])
}
