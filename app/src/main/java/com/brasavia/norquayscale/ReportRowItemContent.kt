/*
 * Draws the report row found at a given list index as a RowCard.
 */
package com.brasavia.norquayscale

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class ReportRowItemContent(
    private val items: List<ReportRow>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, or the lookup throws.
        RowCard(items[index])
    }
}
