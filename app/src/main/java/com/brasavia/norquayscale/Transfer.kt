package com.brasavia.norquayscale

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A transfer of [bushels] out of bin [binId] to [destination] on [dateText].
 */
@Entity(tableName = "transfers")
data class Transfer(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val binId: Long = 0,
    val destination: String = "",
    val bushels: Double = 0.0,
    val dateText: String = "",
    val notes: String = ""
)
