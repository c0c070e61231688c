package com.brasavia.norquayscale


/** Compare by value, with higher values ahead. */
class DescendingEntryComparator<T> : Comparator<Map.Entry<T, Int>> {
    /**
     * Comparing right to left reverses the order; equal values return 0, so ties stay tied.
     */
    override fun compare(left: Map.Entry<T, Int>, right: Map.Entry<T, Int>): Int = compareValues(right.value, left.value)
}
