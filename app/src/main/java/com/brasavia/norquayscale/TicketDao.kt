/*
 * Declares Room access to the tickets table: a Flow that re-emits the newest-first list as rows
 * change, one-shot suspend reads, and single or bulk writes matched by primary key.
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
interface TicketDao {
    @Query("SELECT * FROM tickets ORDER BY createdAt DESC") fun all(): Flow<List<Ticket>>
    @Query("SELECT * FROM tickets") suspend fun list(): List<Ticket>
    @Query("SELECT * FROM tickets WHERE id = :id") suspend fun byId(id: Long): Ticket?
    @Insert suspend fun insert(ticket: Ticket): Long
    @Update suspend fun update(ticket: Ticket)
    /**
     * Upsert inserts when the id has no row and updates the existing row otherwise.
     */
    @Upsert suspend fun replace(ticket: Ticket)
    @Delete suspend fun delete(ticket: Ticket)
    @Insert suspend fun insertAll(tickets: List<Ticket>)
    @Query("DELETE FROM tickets") suspend fun clear()
}
