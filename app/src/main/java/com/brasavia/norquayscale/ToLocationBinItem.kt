/*
 * Edits the ticket's destination, a bin or the elevator, through the same bin field.
 */
package com.brasavia.norquayscale

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
internal fun ToLocationBinItem(
    current: Ticket,
    vm: AppVm,
    binLevels: State<List<BinLevel>>,
    ticketState: MutableState<Ticket>,
) {
    // Edits change only toLocation in a ticket copy; reading binLevels.value recomposes on level
    // changes.
    BinField(
        current.toLocation,
        binLevels.value,
        { v -> ticketState.update { it.copy(toLocation = v) } },
        "Bin / to — or the elevator",
        vm.knownPlaces(),
    )
}
