package com.brasavia.norquayscale

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Choosing a bin clears the origin and sends the load to that bin; the elevator option clears the bin. */
@Composable
internal fun AllocationCardItem(
    vm: AppVm,
    current: Ticket,
    sheet: State<RateSheet>,
    ticketState: MutableState<Ticket>,
) {
    // The suggestion is recomputed on each recomposition, so it follows the ticket's commodity and
    // the bushel figure from the current rate sheet.
    val level = vm.suggestedBinFor(current.commodity, sheet.value.bushels(current))
    AllocationCard(
        level,
        useBin = { bin ->
            ticketState.update { it.copy(fromLocation = "", toLocation = bin) }
        },
        useElevator = {
            ticketState.update { it.copy(toLocation = "") }
        },
    )
}
