package com.brasavia.norquayscale

/** Orders for the loads list. */
enum class SortBy(val label: String) {
    NEWEST("Newest"),
    OLDEST("Oldest"),
    HEAVIEST("Heaviest"),
    TICKET_NUMBER("Ticket #");

    fun sort(tickets: List<Ticket>): List<Ticket> = when (this) {
        NEWEST -> tickets.sortedByDescending { it.createdAt }
        OLDEST -> tickets.sortedBy { it.createdAt }
        HEAVIEST -> tickets.sortedByDescending { it.netKg }
        TICKET_NUMBER -> tickets.sortedBy { it.ticketNumber.toLongOrNull() ?: Long.MAX_VALUE }
    }
}
