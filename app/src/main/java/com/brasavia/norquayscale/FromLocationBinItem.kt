/*
 * Edits the ticket's origin through a bin field with bin levels and known places.
 */
package com.brasavia.norquayscale

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
internal fun FromLocationBinItem(
    current: Ticket,
    vm: AppVm,
    binLevels: State<List<BinLevel>>,
    ticketState: MutableState<Ticket>,
) {
    // Reading binLevels.value here recomposes the field on level changes; edits change only
    // fromLocation.
    BinField(
        current.fromLocation,
        binLevels.value,
        { v -> ticketState.update { it.copy(fromLocation = v) } },
        "From — bin or farm",
        vm.knownPlaces(),
    )
}
