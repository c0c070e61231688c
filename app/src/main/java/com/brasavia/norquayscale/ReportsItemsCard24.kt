package com.brasavia.norquayscale

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The cast fails with ClassCastException for non-MoneyLine items; fillMaxWidth stretches the card
 * across the row.
 */
fun ReportsItemsCard24(items: kotlin.collections.List<kotlin.Any>): @Composable LazyItemScope.(kotlin.Int) -> kotlin.Unit = { i ->
	Card(modifier = Modifier.fillMaxWidth(), content = ReportsCardContent21(items[i] as MoneyLine))
}
