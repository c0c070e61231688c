/*
 * Renders each lazy-list index as a full-width Material 3 Card whose content comes from
 * FieldHarvestCardContent.
 */
package com.brasavia.norquayscale

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Every element must be a FieldHarvest, or the cast throws at composition.
 */
fun FieldHarvestItem(items: List<Any>): @Composable LazyItemScope.(Int) -> Unit = { i ->
	Card(modifier = Modifier.fillMaxWidth(), content = FieldHarvestCardContent(items[i] as FieldHarvest))
}
