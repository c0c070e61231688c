package com.brasavia.norquayscale

// Maps a list index to the key of the item at that index.
class ReportViewKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
	/**
	 * Throws IndexOutOfBoundsException for an index outside items; lazy list keys must stay
	 * unique.
	 */
	override fun invoke(index: Int): Any = key(items[index])
}
