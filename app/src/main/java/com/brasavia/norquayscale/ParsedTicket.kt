package com.brasavia.norquayscale

/**
 * What the scale-ticket parser could read off a captured ticket image.
 * Every field defaults to empty/zero.
 */
data class ParsedTicket(
    val ticketNumber: String = "",
    val date: String = "",
    val commodity: String = "",
    val driver: String = "",
    val truckId: String = "",
    val fromLocation: String = "",
    val toLocation: String = "",
    val grossKg: Double = 0.0,
    val tareKg: Double = 0.0,
    val netKg: Double = 0.0,
    val notes: String = ""
) {
    /** Names of the handwritten fields that are still blank. */
    val handwrittenGaps: List<String>
        get() = buildList {
            // Printed fields such as ticket number, date and truck never appear here, so their
            // absence alone never makes needsAssist true.
            if (commodity.isBlank()) add("commodity")
            if (driver.isBlank()) add("driver")
            if (fromLocation.isBlank()) add("from")
            // The toLocation gap is reported as "bin", not "to".
            if (toLocation.isBlank()) add("bin")
        }

    /** True when the net weight or any handwritten field is missing. */
    val needsAssist: Boolean get() = netKg <= 0 || handwrittenGaps.isNotEmpty()

    /**
     * Printed fields and weights keep this ticket's reading when present;
     * handwritten fields and notes prefer the assist's values when not blank.
     */
    fun mergedWith(ai: ParsedTicket): ParsedTicket = copy(
        ticketNumber = ticketNumber.ifBlank { ai.ticketNumber },
        truckId = truckId.ifBlank { ai.truckId },
        date = date.ifBlank { ai.date },
        grossKg = if (grossKg > 0) grossKg else ai.grossKg,
        tareKg = if (tareKg > 0) tareKg else ai.tareKg,
        netKg = if (netKg > 0) netKg else ai.netKg,
        commodity = ai.commodity.ifBlank { commodity },
        driver = ai.driver.ifBlank { driver },
        fromLocation = ai.fromLocation.ifBlank { fromLocation },
        toLocation = ai.toLocation.ifBlank { toLocation },
        notes = ai.notes.ifBlank { notes }
    )
}
