/*
 * Builds the header row of the bin editor's contract list, with an "Add contract" button. The
 * click gathers the bin from the draft and the capacity, starting and colony text states through
 * collectedBin, saves it, and then asks the view model to add a contract for binId.
 */
package com.brasavia.norquayscale

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The remembered handler gets the MutableState holders rather than their values, so it need not be
 * rebuilt as the user types.
 */
internal class BinEditActionsItem(
    private val vm: AppVm,
    private val draft: MutableState<Bin>,
    private val capacity: MutableState<String>,
    private val starting: MutableState<String>,
    private val colony: MutableState<String>,
    private val binId: Long,
) {
    @Composable
    fun Content(scope: LazyItemScope) {
        // SpaceBetween pushes the title to the start and the button to the end, both centred
        // vertically.
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text("Contracts", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            // Saves the current draft before adding a contract to this bin
            OutlinedButton(remember(vm, draft, capacity, starting, colony, binId) { {
                        // addContract gets only binId, so unsaved edits reach the bin solely
                        // through this save.
                        vm.saveBin(collectedBin(draft, capacity, starting, colony))
                        vm.addContract(binId)
                    } }, content = { Text("Add contract") })
        }
    }
}
