package com.brasavia.norquayscale


/** The ways the sheet can be summarized. */
enum class GroupBy(val label: String, val columnHeader: String) {
    COMMODITY("Commodity", "Commodity"),
    BIN("Bin / destination", "Bin"),
    ORIGIN("Origin", "From"),
    TRUCK("Truck", "Truck"),
    DRIVER("Driver", "Driver"),
    DATE("Date", "Date");

    fun keyOf(ticket: Ticket): String {
        val raw = when (this) {
            COMMODITY -> ticket.commodity
            BIN -> ticket.toLocation
            ORIGIN -> ticket.fromLocation
            // A blank Truck ID falls back to the ticket number, which on many tickets is the same
            // value.
            TRUCK -> ticket.truckId.ifBlank { ticket.ticketNumber }
            DRIVER -> ticket.driver
            DATE -> ticket.dateText
        }.trim()
        // Capitalize the first letter so "corn" and "Corn" group together.
        return if (this == COMMODITY && raw.isNotEmpty())
            // Only the first letter is raised, so "CORN" and "Corn" still group apart. Blank keys
            // of every kind share "Unspecified".
            raw.replaceFirstChar { it.uppercase() } else raw.ifEmpty { "Unspecified" }
    }
}
