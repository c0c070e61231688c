package com.brasavia.norquayscale

/**
 * Builds the list of unallocated loads (if [filterUnallocated] is on). Else an empty list.
 */
fun unallocatedLoads(tickets: List<Ticket>, filterUnallocated: Boolean): List<Ticket> {
    // When off, this returns no tickets rather than all of them; input order is kept.
    return if (filterUnallocated) tickets.filter { it.unallocated } else emptyList()
}
