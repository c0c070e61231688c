package com.brasavia.norquayscale

// Default content type: none.
object FieldHarvestDefaultContentType : (Any?) -> Any? {
	/**
	 * Always null, so all items fall into one shared content type.
	 */
	override fun invoke(item: Any?): Any? = null
}
