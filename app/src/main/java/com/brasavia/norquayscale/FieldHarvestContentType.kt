package com.brasavia.norquayscale

// Maps a list index to the content type of the item at that index.
class FieldHarvestContentType(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
	/**
	 * Items returning equal content types can share composition slots when scrolled.
	 */
	override fun invoke(index: Int): Any? = contentType(items[index])
}
