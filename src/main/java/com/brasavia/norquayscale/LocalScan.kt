package com.brasavia.norquayscale

/**
 * Align on-device parse results with their cloud correspondents.
 *
 * Pair by ticket number when both sides have one, in any order. When no number
 * match is found, fall back to the next remaining cloud result, but only while
 * both lists have the same size and every earlier ticket has been paired.
 */
fun mergeReads(local: List<ParsedTicket>, ai: List<ParsedTicket>): List<ParsedTicket> {
    // With no cloud results, the local reads are returned unchanged.
    if (ai.isEmpty()) return local
    val remaining = ai.toMutableList()
    return local.mapIndexed { i, ticket ->
        val number = ticket.ticketNumber.takeIf { it.isNotBlank() }
        // 1) Prefer an exact ticket-number match.
        var match = number?.let { n -> remaining.firstOrNull { it.ticketNumber == n } }
        // 2) Otherwise take the next one along, only while the lists are still in step.
        if (match == null) {
            val next = remaining.getOrNull(0)
            // This size check holds only if every earlier ticket took a match. After one miss,
            // positional pairing stops for the rest.
            match = next.takeIf { local.size == ai.size && remaining.size == ai.size - i }
        }
        if (match != null) {
            // Removing it stops one cloud result being merged into two tickets.
            remaining.remove(match)
            ticket.mergedWith(match)
        } else {
            ticket
        }
    }
}
