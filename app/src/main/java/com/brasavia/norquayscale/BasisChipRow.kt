/*
 * Builds a lazy-list item that shows one filter chip per rate basis in a horizontally scrolling
 * row, all bound to one shared mutable state. Tapping a chip writes its basis into that state. The
 * chip whose basis equals the current value is drawn as selected.
 */
package com.brasavia.norquayscale

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Rate-basis chip row. */
fun BasisChipRow(
    basisState: MutableState<RateBasis>,
): @Composable LazyItemScope.() -> Unit = {
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Chips appear in the declaration order of the RateBasis entries.
        RateBasis.entries.forEach { b ->
            FilterChip(
                selected = basisState.value == b,
                onClick = { basisState.value = b },
                label = { RateBasisLabel(b) },
            )
        }
    }
}
