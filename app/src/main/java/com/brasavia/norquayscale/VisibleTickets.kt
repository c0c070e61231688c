package com.brasavia.norquayscale

/**
 * Builds the visible ticket list: filter by [groupBy]'s key (if a group is selected),
 * then sort with [sortBy].
 */
fun visibleTickets(tickets: List<Ticket>, groupBy: GroupBy, selected: String?,
                   sortBy: SortBy): List<Ticket> {
    // A null selection keeps every ticket; filtering runs before sorting, so sortBy only sees
    // matches.
    val filtered = if (selected == null) tickets
                   else tickets.filter { groupBy.keyOf(it) == selected }
    return sortBy.sort(filtered)
}
