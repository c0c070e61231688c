/*
 * Yields the name in locale-independent lowercase, so names that differ only in letter case get
 * equal keys and tie when sorted.
 */
package com.brasavia.norquayscale

// Case-insensitive sort key.
object LowercaseSortKey : (String) -> Comparable<*> {
    override fun invoke(name: String): Comparable<*> = name.lowercase()
}
