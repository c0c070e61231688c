/*
 * Shows the number of boundary corners in the shared point list as a white semibold badge, and
 * recomposes whenever that list changes size.
 */
package com.brasavia.norquayscale

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** "N corners" badge. */
@Composable
internal fun PointCountLabel(points: SnapshotStateList<Pair<Double, Double>>) {
    // Reading points.size here ties this text to the list, so each added corner updates the count;
    // an empty list shows "0 corners".
    Text(
        "${points.size} corners",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        color = Color.White,
        fontWeight = FontWeight.SemiBold,
    )
}
