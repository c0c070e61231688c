/*
 * Holds one sale contract per row, linked to a bin by binId; deleting that bin cascades to its
 * contracts.
 */
package com.brasavia.norquayscale

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** What's sold from a bin: bushels contracted, price per bushel, whether it's been delivered. */
@Entity(
    tableName = "contracts",
    foreignKeys = [ForeignKey(
        entity = Bin::class,
        parentColumns = ["id"], childColumns = ["binId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("binId")]
)
data class Contract(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val binId: Long = 0L,
    val contractor: String = "",
    val bushels: Double = 0.0,
    val pricePerBushel: Double = 0.0,
    val delivered: Boolean = false,
    val notes: String = ""
) {
    /**
     * Derived on each read, not a column: 500 bushels at 12.5 gives 6250.0.
     */
    val value: Double get() = bushels * pricePerBushel
}
