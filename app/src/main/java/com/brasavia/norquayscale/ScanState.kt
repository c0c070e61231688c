package com.brasavia.norquayscale

/** Progress and outcome of the last ticket scan. */
data class ScanState(
    val isWorking: Boolean = false,
    val lastResult: String? = null,
    val info: String? = null,
    val error: String? = null,
)
