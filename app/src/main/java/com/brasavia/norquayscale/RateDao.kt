/*
 * Room access to commodity rates and their per-bushel cost lines. Each Flow query re-emits
 * whenever its table changes, and its suspend twin reads once. Both list rates by commodity and
 * costs by commodity, then label.
 */
package com.brasavia.norquayscale

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/** Rates and the costs that come off a bushel. */
@Dao
interface RateDao {
    @Query("SELECT * FROM commodity_rates ORDER BY commodity")
    fun rates(): Flow<List<CommodityRate>>

    @Query("SELECT * FROM commodity_rates ORDER BY commodity")
    suspend fun listRates(): List<CommodityRate>

    /**
     * IGNORE skips any row whose key already exists, so a batch insert leaves stored rows as they
     * are. upsertRate instead deletes the clashing row and inserts the new one.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertRates(rates: List<CommodityRate>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRate(rate: CommodityRate)

    @Query("DELETE FROM commodity_rates WHERE commodity = :commodity")
    suspend fun deleteRate(commodity: String)

    @Query("DELETE FROM commodity_rates")
    suspend fun clearRates()

    @Query("SELECT * FROM cost_lines ORDER BY commodity, label")
    fun costs(): Flow<List<CostLine>>

    @Query("SELECT * FROM cost_lines ORDER BY commodity, label")
    suspend fun listCosts(): List<CostLine>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertCosts(costs: List<CostLine>)

    /**
     * Returns the new row id. With no conflict strategy set, a clashing key makes the insert
     * throw.
     */
    @Insert
    suspend fun insertCost(cost: CostLine): Long

    @Update
    suspend fun updateCost(cost: CostLine)

    /**
     * Inserts when no row has this key, otherwise updates that row in place.
     */
    @Upsert
    suspend fun replaceCost(cost: CostLine)

    @Delete
    suspend fun deleteCost(cost: CostLine)

    @Query("DELETE FROM cost_lines")
    suspend fun clearCosts()
}
