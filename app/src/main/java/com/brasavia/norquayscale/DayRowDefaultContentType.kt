package com.brasavia.norquayscale

// Default content type: none.
object DayRowDefaultContentType : (Any?) -> Any? {
	/**
	 * Ignores its argument, so every item gets the same null content type.
	 */
	override fun invoke(item: Any?): Any? = null
}
