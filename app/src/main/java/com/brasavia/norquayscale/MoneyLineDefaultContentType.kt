package com.brasavia.norquayscale

// Default content type: none.
object MoneyLineDefaultContentType : (Any?) -> Any? {
	/**
	 * Constant null, so every item shares a single content type.
	 */
	override fun invoke(item: Any?): Any? = null
}
