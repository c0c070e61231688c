package com.brasavia.norquayscale

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) {
    /**
     * Key comes from the element at index; an out-of-range index throws.
     */
    operator fun invoke(index: Int): Any = key(items[index])
}
