/*
 * Stores an elevator's name, address, coordinates and distance as a Room entity. A location counts
 * as known when either coordinate is nonzero, so 0.0/0.0 means unset.
 */
package com.brasavia.norquayscale

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "elevators")
data class Elevator(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String = "",
    val address: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val distanceKm: Double = 0.0,
    val notes: String = "",
) {
    val located get() = latitude != 0.0 || longitude != 0.0
}
