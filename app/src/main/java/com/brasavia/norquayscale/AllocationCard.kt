/*
 * Shows a card with the choices for where a load goes: a button for the suggested bin when a level
 * is given, and an Elevator button. Tapping the bin button passes that bin's name to useBin, while
 * the Elevator button calls useElevator with no arguments.
 */
package com.brasavia.norquayscale

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Where the load goes: the suggested bin, when there is one, or the elevator. */
@Composable
fun AllocationCard(level: BinLevel?, useBin: (String) -> Unit, useElevator: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Send this load to", fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // With a null level only the Elevator button shows. The bin's name is both the
                // button label and the value handed back.
                if (level != null) Button(onClick = { useBin(level.bin.name) }) { Text(level.bin.name) }
                OutlinedButton(onClick = useElevator) { Text("Elevator") }
            }
        }
    }
}
