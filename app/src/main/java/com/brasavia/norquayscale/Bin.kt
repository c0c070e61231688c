package com.brasavia.norquayscale

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room table "bins". The default id of 0 lets autoGenerate assign the key on insert, and x/y of
 * 0.5 puts a new bin at map centre.
 */
@Entity(tableName = "bins")
data class Bin(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String = "",
    val location: String = "",
    val commodity: String = "",
    val capacityBushels: Double = 0.0,
    // Bushels already in the bin when the record starts (before any scale tickets).
    val startingBushels: Double = 0.0,
    // Bushels reserved to feed the colony — set aside, never contracted.
    val colonyBushels: Double = 0.0,
    // Position on the map as fractions of the map width/height (0..1).
    val x: Float = 0.5f,
    val y: Float = 0.5f,
    val notes: String = "",
)
