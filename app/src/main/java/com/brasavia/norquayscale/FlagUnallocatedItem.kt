/*
 * Shows a full-width settings row with a title, a short explanation and a switch for flagging
 * loads recorded without a bin. Tapping anywhere on the row or toggling the switch updates the
 * caller's MutableState and writes the same value through Prefs, so the on-screen state and the
 * stored preference stay equal.
 */
package com.brasavia.norquayscale

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

@Composable
fun LazyItemScope.FlagUnallocatedItem (context: Context, flagUnallocated: MutableState<Boolean>) {
	Row (
		modifier = Modifier
			.fillMaxWidth()
			.clickable {
				// Flip first, then persist, so Prefs receives the post-toggle value rather than
				// the old one.
				flagUnallocated.value = !flagUnallocated.value
				Prefs.setFlagUnallocated(context, flagUnallocated.value)
			},
		horizontalArrangement = Arrangement.Start,
		verticalAlignment = Alignment.CenterVertically,
	) {
		Column (
			modifier = Modifier.weight(1f),
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.Start,
		) {
			Text("Flag loads with no bin", fontWeight = FontWeight.SemiBold)
			Text(
				"Warns when a load has been recorded without a bin on either end, so nothing sits unaccounted for.",
				style = MaterialTheme.typography.bodySmall,
			)
		}
		// The switch stores the value it reports instead of flipping, so both paths end with
		// matching state and Prefs.
		Switch(
			checked = flagUnallocated.value,
			onCheckedChange = {
				flagUnallocated.value = it
				Prefs.setFlagUnallocated(context, it)
			},
		)
	}
}
