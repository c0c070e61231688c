/*
 * Report views, each with the label shown for it.
 */
package com.brasavia.norquayscale

enum class ReportView(val label: String) {
    SEASON("Season"), DAY("By day"), LOADS("Loads"), ELEVATOR("Elevators"),
    FIELDS("Fields"), YEAR("By year"), RAIN("Rain"),
}
