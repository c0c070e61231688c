package com.brasavia.norquayscale

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A fixed cost charged per bushel against a crop -- trucking, binning, handling and the like.
 *
 * [commodity] is the crop it applies to, stored as free text.
 */
@Entity(tableName = "cost_lines")
data class CostLine(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val commodity: String = "",
    val label: String = "",
    val perBushel: Double = 0.0
)
