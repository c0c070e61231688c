package com.brasavia.norquayscale

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Rainfall in millimetres recorded for one day. */
@Entity(tableName = "daily_rain")
data class DayRain(
    @PrimaryKey val day: String,
    val mm: Double,
)
