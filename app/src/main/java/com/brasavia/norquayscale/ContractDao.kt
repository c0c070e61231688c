/*
 * Room access to the contracts table: all() is a Flow re-emitting whenever the table changes,
 * list() one snapshot, both ordered by id.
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

@Dao
interface ContractDao {
    @Query("SELECT * FROM contracts ORDER BY id")
    fun all(): Flow<List<Contract>>

    @Query("SELECT * FROM contracts ORDER BY id")
    suspend fun list(): List<Contract>

    /**
     * REPLACE deletes any row with the same id first; returns the inserted row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(contract: Contract): Long

    @Update
    suspend fun update(contract: Contract)

    @Delete
    suspend fun delete(contract: Contract)

    @Query("DELETE FROM contracts WHERE binId = :binId")
    suspend fun deleteForBin(binId: Long)

    @Query("DELETE FROM contracts")
    suspend fun clear()

    /**
     * Default abort strategy: a duplicate id fails the whole batch.
     */
    @Insert
    suspend fun insertAll(contracts: List<Contract>)

    @Upsert
    suspend fun replace(contract: Contract)
}
