/*
 * Room access to the sync_state table: rows are read by kind, uid or local key, and written by
 * whole-row replacement.
 */
package com.brasavia.norquayscale

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SyncStateDao {
    @Query("SELECT * FROM sync_state WHERE kind = :kind")
    suspend fun forKind(kind: String): List<SyncState>

    /**
     * The uid is not part of the primary key, so LIMIT 1 returns only one of any duplicates; it
     * returns null when nothing matches.
     */
    @Query("SELECT * FROM sync_state WHERE kind = :kind AND uid = :uid LIMIT 1")
    suspend fun byUid(kind: String, uid: String): SyncState?

    @Query("SELECT * FROM sync_state WHERE kind = :kind AND localKey = :localKey LIMIT 1")
    suspend fun byLocalKey(kind: String, localKey: String): SyncState?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(state: SyncState)

    /**
     * Removes at most one row, since kind plus localKey is the primary key.
     */
    @Query("DELETE FROM sync_state WHERE kind = :kind AND localKey = :localKey")
    suspend fun remove(kind: String, localKey: String)

    @Query("DELETE FROM sync_state")
    suspend fun clear()
}
