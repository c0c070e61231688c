package com.brasavia.norquayscale

/** Maps an index to the key of the item at that position. */
class ItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must be in 0 until items.size, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
