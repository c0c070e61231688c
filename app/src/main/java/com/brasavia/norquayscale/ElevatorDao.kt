/*
 * Room access to the elevators table. all() returns a Flow that re-emits the name-ordered list
 * whenever the table changes, while list() reads it once. insert returns the new row id, replace
 * upserts, and clear deletes every row.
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
interface ElevatorDao {
    @Query("SELECT * FROM elevators ORDER BY name") fun all(): Flow<List<Elevator>>
    @Query("SELECT * FROM elevators ORDER BY name") suspend fun list(): List<Elevator>
    @Insert suspend fun insert(elevator: Elevator): Long
    @Insert suspend fun insertAll(elevators: List<Elevator>)
    @Update suspend fun update(elevator: Elevator)
    @Upsert suspend fun replace(elevator: Elevator)
    @Delete suspend fun delete(elevator: Elevator)
    @Query("DELETE FROM elevators") suspend fun clear()
}
