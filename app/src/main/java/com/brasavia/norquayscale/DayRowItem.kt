/*
 * Renders each lazy-list index as a RowCard, casting that element to ReportRow.
 */
package com.brasavia.norquayscale

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

fun DayRowItem(items: List<Any>): @Composable LazyItemScope.(Int) -> Unit = { i ->
	RowCard(items[i] as ReportRow)
}
