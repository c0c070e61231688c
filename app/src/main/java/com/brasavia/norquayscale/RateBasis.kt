package com.brasavia.norquayscale

/**
 * How a rate is quoted, with a display label and the unit it is quoted in.
 */
enum class RateBasis(val label: String, val unit: String) {
    PER_TONNE("Per tonne", "t"),
    PER_BUSHEL("Per bushel", "bu"),
    PER_LOAD("Per load", "load"),
    LUMP_SUM("Lump sum", "");

    companion object {
        /**
         * Unknown or stale names fall back to PER_TONNE rather than throwing.
         */
        fun of(name: String): RateBasis =
            entries.firstOrNull { it.name == name } ?: PER_TONNE
    }
}
