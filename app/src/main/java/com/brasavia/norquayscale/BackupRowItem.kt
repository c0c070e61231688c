/*
 * Renders a lazy-list row of two equal-width buttons: one asks the view model for a backup and
 * shares the file it hands back, while the other only sets the caller-owned restoring flag.
 */
package com.brasavia.norquayscale

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.BackupRowItem(vm: AppVm, context: Context, restoring: MutableState<Boolean>) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // The file f passed to the backUp callback goes to Export.share as a zip, using context to
        // launch the share.
        Button(onClick = { vm.backUp { f -> Export.share(context, f, "application/zip", "Malter backup") } }, modifier = Modifier.weight(1f), content = { Text("Back up…") })
        OutlinedButton(onClick = { restoring.value = true }, modifier = Modifier.weight(1f), content = { Text("Restore…") })
    }
}
