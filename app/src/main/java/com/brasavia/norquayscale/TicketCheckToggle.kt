/*
 * Checkbox callback that adds or removes one ticket id in the shared selection list.
 */
package com.brasavia.norquayscale

import androidx.compose.runtime.snapshots.SnapshotStateList

/** Checkbox handler; see [TicketToggle]. */
internal class TicketCheckToggle(
    private val on: Boolean,
    private val selected: SnapshotStateList<Long>,
    private val ticket: Ticket,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // The choice rests on the captured on flag; the checked argument is not read.
        if (on) selected.remove(ticket.id) else selected.add(ticket.id)
    }
}
