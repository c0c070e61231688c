package com.brasavia.norquayscale

/** Free-tier quota of bins. */
const val FREE_BINS = 1
/** Free-tier quota: ticket scans per day. */
const val FREE_SCANS_PER_DAY = 1
