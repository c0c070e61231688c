package com.brasavia.norquayscale

import androidx.room.Entity
import androidx.room.PrimaryKey

// A conversion for one commodity.
//  kgPerBushel    -> how many kg make one bushel
//  payPerBushel   -> what is paid per bushel
@Entity(tableName = "commodity_rates")
data class CommodityRate(
    @PrimaryKey val commodity: String = "",
    val payPerBushel: Double = 0.0,
    val kgPerBushel: Double = 0.0,
)
