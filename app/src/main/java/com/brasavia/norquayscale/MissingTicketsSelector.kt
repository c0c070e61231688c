/*
 * Returns the missing ticket numbers only when enabled. Otherwise it returns an empty list without
 * scanning the tickets.
 */
package com.brasavia.norquayscale


class MissingTicketsSelector {
    fun select(tickets: List<Ticket>, enabled: Boolean): List<Int> {
        return if (enabled) tickets.missingTicketNumbers() else emptyList()
    }
}
