/*
 * Orders place counts highest first by comparing b to a. Entries with equal counts compare as 0.
 */
package com.brasavia.norquayscale

class PlaceCountDescending : Comparator<Map.Entry<String, Int>> {
    override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>): Int =
        b.value.compareTo(a.value)
}
