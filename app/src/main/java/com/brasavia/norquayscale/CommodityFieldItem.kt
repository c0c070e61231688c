/*
 * Binds the ticket's commodity to a field offering view-model suggestions.
 */
package com.brasavia.norquayscale

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun CommodityFieldItem(
    current: Ticket,
    vm: AppVm,
    ticketState: MutableState<Ticket>,
) {
    // Each edit copies the ticket, changing only commodity.
    CommodityField(current.commodity, vm.suggestions { it.commodity }) { v ->
        ticketState.update { it.copy(commodity = v) }
    }
}
