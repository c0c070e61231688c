/*
 * Binds the ticket's driver to a driver field offering view-model suggestions.
 */
package com.brasavia.norquayscale

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun DriverItem(
    current: Ticket,
    vm: AppVm,
    ticketState: MutableState<Ticket>,
) {
    // Each edit copies the ticket, changing only driver.
    DriverField(current.driver, vm.suggestions { it.driver }, onValue = { v ->
        ticketState.update { it.copy(driver = v) }
    })
}
