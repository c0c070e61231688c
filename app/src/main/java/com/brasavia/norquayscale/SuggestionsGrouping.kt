/*
 * Wraps the suggestions as a Grouping keyed by each string itself, so operations such as
 * eachCount() tally duplicates, e.g. "a","b","a" gives a=2, b=1.
 */
package com.brasavia.norquayscale


class SuggestionsGrouping(private val suggestions: Iterable<String>) : Grouping<String, String> {

    override fun sourceIterator(): Iterator<String> {
        return suggestions.iterator()
    }

    override fun keyOf(element: String): String {
        return element
    }

}
