/*
 * Groups place names without regard to case by keying each one on its lowercase form, so "Farm"
 * and "farm" share the key "farm".
 */
package com.brasavia.norquayscale


class KnownPlacesGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    override fun keyOf(element: String): String = element.lowercase()
}
