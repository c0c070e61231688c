/*
 * Renders each lazy-list index as a full-width Card filled by MoneyLineCardContent for that
 * element.
 */
package com.brasavia.norquayscale

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Elements must be MoneyLine; any other type fails the cast.
 */
fun MoneyLineItem(items: List<Any>): @Composable LazyItemScope.(Int) -> Unit = { i ->
	Card(modifier = Modifier.fillMaxWidth(), content = MoneyLineCardContent(items[i] as MoneyLine))
}
