package com.brasavia.norquayscale

// Default content type: none.
object LoadsRowDefaultContentType : (Any?) -> Any? {
	/**
	 * Ignores the item; every call yields null as the content type.
	 */
	override fun invoke(item: Any?): Any? = null
}
