package com.brasavia.norquayscale

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One field operation (plow, harvest, spray…).
 */
@Entity(tableName = "field_ops")
data class FieldOp(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val fieldName: String = "",
    val kind: String = "",
    val dateText: String = "",
    val acres: Double = 0.0,
    val cost: Double = 0.0,
    val notes: String = ""
)
