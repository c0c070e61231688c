package com.brasavia.norquayscale

/**
 * One field operation (plow, harvest, spray…).
 */
data class FieldOp(
    val id: Long = 0,
    val fieldName: String = "",
    val kind: String = "",
    val dateText: String = "",
    val acres: Double = 0.0,
    val cost: Double = 0.0,
    val notes: String = ""
)
