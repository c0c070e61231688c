package com.brasavia.norquayscale

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * The cast throws ClassCastException when the item at i is not a ReportRow.
 */
fun ReportsItemsRow12(items: kotlin.collections.List<kotlin.Any>): @Composable LazyItemScope.(kotlin.Int) -> kotlin.Unit = { i ->
	RowCard(items[i] as ReportRow)
}
