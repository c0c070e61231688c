/*
 * Shows the row at the requested index of the held list with RowCard.
 */
package com.brasavia.norquayscale

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class YearRowItemContent(
    private val items: List<ReportRow>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // An index outside the list's range makes this lookup throw.
        RowCard(items[index])
    }
}
