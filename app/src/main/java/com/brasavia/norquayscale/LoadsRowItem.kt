/*
 * Renders each lazy-list index as a RowCard built from that element cast to ReportRow.
 */
package com.brasavia.norquayscale

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

fun LoadsRowItem(items: List<Any>): @Composable LazyItemScope.(Int) -> Unit = { i ->
	RowCard(items[i] as ReportRow)
}
