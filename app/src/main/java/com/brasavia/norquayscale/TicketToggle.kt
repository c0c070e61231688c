package com.brasavia.norquayscale

import androidx.compose.runtime.snapshots.SnapshotStateList

/** Row click handler: toggles the ticket in or out of the selected set. */
internal class TicketToggle(
    private val on: Boolean,
    private val selected: SnapshotStateList<Long>,
    private val ticket: Ticket,
) : () -> Unit {
    override fun invoke() {
        // The on flag is captured when the row is built, so it decides between remove and add.
        if (on) selected.remove(ticket.id) else selected.add(ticket.id)
    }
}
