/*
 * Declares Room access to the transfers table: a newest-first Flow, one-shot reads, keyed writes
 * and a bulk delete of one bin's transfers.
 */
package com.brasavia.norquayscale

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface TransferDao {
    /**
     * Sorts by the dateText string, so rows come out in text order, which matches calendar order
     * only if dates are stored year-month-day.
     */
    @Query("SELECT * FROM transfers ORDER BY dateText DESC") fun all(): Flow<List<Transfer>>
    @Query("SELECT * FROM transfers") suspend fun list(): List<Transfer>
    @Insert suspend fun insert(transfer: Transfer): Long
    @Update suspend fun update(transfer: Transfer)
    @Upsert suspend fun replace(transfer: Transfer)
    @Delete suspend fun delete(transfer: Transfer)
    @Query("DELETE FROM transfers WHERE binId = :binId") suspend fun deleteForBin(binId: Long)
    @Insert suspend fun insertAll(transfers: List<Transfer>)
    @Query("DELETE FROM transfers") suspend fun clear()
}
