package com.brasavia.norquayscale

// Maps a list index to the content type of the item at that index.
class MoneyLineContentType(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
	/**
	 * Returns whatever contentType gives for items[index], including null.
	 */
	override fun invoke(index: Int): Any? = contentType(items[index])
}
