package com.brasavia.norquayscale

// Maps a list index to the key of the item at that index.
class FieldHarvestKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
	/**
	 * Key must be non-null and unique across items; a bad index throws.
	 */
	override fun invoke(index: Int): Any = key(items[index])
}
