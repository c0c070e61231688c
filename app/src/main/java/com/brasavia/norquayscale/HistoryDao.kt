/*
 * Room access to the history table: recent() streams every entry, newest timestamp first, and
 * emits again as rows change; insert returns the generated id.
 */
package com.brasavia.norquayscale

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface HistoryDao {
    @Query("SELECT * FROM history ORDER BY at DESC")
    fun recent(): Flow<List<HistoryEntry>>

    @Insert suspend fun insert(entry: HistoryEntry): Long
    @Update suspend fun update(entry: HistoryEntry)
    @Delete suspend fun delete(entry: HistoryEntry)
    @Query("DELETE FROM history") suspend fun clear()
}
