/*
 * Room access to the bins table: one observable list, plus suspend calls for single reads, writes
 * and a count; both lists sort by name, ignoring case.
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
interface BinDao {
    /**
     * Room emits this list again whenever the bins table changes.
     */
    @Query("SELECT * FROM bins ORDER BY name COLLATE NOCASE")
    fun all(): Flow<List<Bin>>

    /**
     * Returns the generated row id when the bin's id is 0.
     */
    @Insert
    suspend fun insert(bin: Bin): Long

    @Update
    suspend fun update(bin: Bin)

    @Delete
    suspend fun delete(bin: Bin)

    @Query("DELETE FROM bins")
    suspend fun clear()

    @Query("SELECT * FROM bins ORDER BY name COLLATE NOCASE")
    suspend fun list(): List<Bin>

    @Query("SELECT * FROM bins WHERE id = :id LIMIT 1")
    suspend fun byId(id: Long): Bin?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(bins: List<Bin>)

    @Query("SELECT COUNT(*) FROM bins")
    suspend fun count(): Int

    /**
     * Inserts the bin, or updates the existing row with the same id.
     */
    @Upsert
    suspend fun replace(bin: Bin)
}
