package com.brasavia.norquayscale

/**
 * Converts each load's round trip into fuel. [elevatorFor] lines up a
 * ticket's "To" with the elevator row it names.
 */
data class FuelSheet(val elevators: List<Elevator> = emptyList(),
                     val farmLatitude: Double = 0.0, val farmLongitude: Double = 0.0,
                     val litresPer100Km: Double = 0.0, val pricePerLitre: Double = 0.0) {

    /**
     * Both rates must be above zero; with either left at its default of 0, no fuel figure is
     * meaningful.
     */
    val isPriced: Boolean get() = litresPer100Km > 0 && pricePerLitre > 0

    fun elevatorFor(ticket: Ticket): Elevator? {
        val target = ticket.toLocation.trim()
        // A blank "To" never matches, not even an elevator whose name is blank.
        if (target.isEmpty()) return null
        // Names are compared trimmed and ignoring case, so " nq " finds "NQ"; with duplicate names
        // the first in the list wins.
        return elevators.firstOrNull { it.name.trim().equals(target, ignoreCase = true) }
    }

    /** One-way distance to a ticket's elevator, or 0 when no elevator matches. */
    fun oneWayKm(ticket: Ticket): Double {
        val e = elevatorFor(ticket) ?: return 0.0
        return Haul.oneWayKm(e, farmLatitude, farmLongitude)
    }

    fun litres(ticket: Ticket): Double = Haul.litresForRoundTrip(oneWayKm(ticket), litresPer100Km)
    fun fuelCost(ticket: Ticket): Double =
        Haul.fuelCost(oneWayKm(ticket), litresPer100Km, pricePerLitre)
}
