/*
 * Room access to the fields table: all() emits a name-sorted list again whenever the table
 * changes, while the suspend calls read, write or count rows once.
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
interface FieldDao {

    /**
     * REPLACE deletes any row with a conflicting key before inserting, then returns the new row
     * id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(field: Field): Long

    @Update
    suspend fun update(field: Field)

    @Delete
    suspend fun delete(field: Field)

    @Query("SELECT * FROM fields ORDER BY name ASC")
    fun all(): Flow<List<Field>>

    @Query("SELECT * FROM fields WHERE id = :id")
    suspend fun byId(id: Long): Field?

    @Query("SELECT * FROM fields")
    suspend fun list(): List<Field>

    @Query("DELETE FROM fields")
    suspend fun clear()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(fields: List<Field>)

    @Query("SELECT COUNT(*) FROM fields")
    suspend fun count(): Int

    /**
     * Upsert updates a row that already exists rather than deleting and reinserting it.
     */
    @Upsert
    suspend fun replace(field: Field)
}
