package com.brasavia.norquayscale

/** Filters the bin levels to those whose trimmed bin location matches [location] if set, else all of them. */
fun visibleBinLevels(binLevels: List<BinLevel>, location: String?): List<BinLevel> {
    // Null means no filter; only the bin side is trimmed, so [location] must already be trimmed.
    return if (location == null) binLevels
    else binLevels.filter { it.bin.location.trim() == location }
}
