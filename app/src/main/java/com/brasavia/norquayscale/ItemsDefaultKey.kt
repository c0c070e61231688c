/*
 * A key function that returns null for any item given.
 */
package com.brasavia.norquayscale

object ItemsDefaultKey : (Any?) -> Nothing? {
	override fun invoke(item: Any?): Nothing? = null
}
