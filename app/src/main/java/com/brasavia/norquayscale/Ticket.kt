/*
 * Defines the Room row for the tickets table, holding weights, route, contract link and an
 * optional photo path, plus read-only values recomputed on each access from the stored fields.
 */
package com.brasavia.norquayscale

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "tickets")
data class Ticket(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val ticketNumber: String = "",
    val dateText: String = "",
    val commodity: String = "",
    val driver: String = "",
    val truckId: String = "",
    val fromLocation: String = "",
    val toLocation: String = "",
    val grossKg: Double = 0.0,
    val tareKg: Double = 0.0,
    val netKg: Double = 0.0,
    val contractId: Long = 0,
    val fieldName: String = "",
    val photoPath: String? = null,
    val notes: String = "",
    val createdAt: Long = System.currentTimeMillis()
) {
    // From + To blank = an Unallocated ticket.
    val unallocated: Boolean get() = toLocation.isBlank() && fromLocation.isBlank()
    /**
     * Passes commodity and the stored netKg to Bushels.fromKg on every read.
     */
    val bushels: Double get() = Bushels.fromKg(commodity, netKg)
    /**
     * Net kilograms over 1000, e.g. 25500.0 kg gives 25.5 tonnes.
     */
    val tonnes: Double get() = netKg / 1000.0
}
