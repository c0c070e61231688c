/*
 * Builds a lazy-list header item titled for the loads to bill, with a button that selects or
 * clears every hauled ticket at once. Selection is the shared list of ticket ids, which the
 * per-ticket toggles also edit.
 */
package com.brasavia.norquayscale

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

/** "Loads to bill" section header with an All / None toggle. */
fun LoadsHeader(
    hauled: List<Ticket>,
    selected: SnapshotStateList<Long>,
): @Composable LazyItemScope.() -> Unit = {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(
            "Loads to bill",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        // Full selection is judged by size alone: with three hauled tickets and three ids
        // selected, a tap clears them all and the label reads None; with fewer selected, it
        // refills.
        TextButton(onClick = {
            if (selected.size == hauled.size) selected.clear()
            else {
                // Clearing first keeps ids from being added twice when some are already selected.
                selected.clear()
                selected.addAll(hauled.map { it.id })
            }
        }) { Text(if (selected.size == hauled.size) "None" else "All") }
    }
}
