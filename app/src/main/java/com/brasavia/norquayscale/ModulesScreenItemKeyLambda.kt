package com.brasavia.norquayscale

/** Maps a list index to the key of the item at that index. */
class ModulesScreenItemKeyLambda(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items, or get throws.
     */
    public override fun invoke(index: Int): Any? {
        return key.invoke(items.get(index))
    }
}
