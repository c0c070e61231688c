package com.brasavia.norquayscale

// Maps a list index to the content type of the item at that index.
class LoadsRowContentType(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
	/**
	 * May return null; a bad index throws before contentType is called.
	 */
	override fun invoke(index: Int): Any? = contentType(items[index])
}
