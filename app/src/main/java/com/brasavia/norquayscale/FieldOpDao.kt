/*
 * Room access to the field_ops table, mapping FieldOp rows to queries, inserts, updates, upserts
 * and deletes.
 */
package com.brasavia.norquayscale

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/**
 * all() streams as a Flow; the suspend calls return once.
 */
@Dao
interface FieldOpDao {
    /**
     * Dates sort as plain text, so the order is alphabetical, and rows with the same date put
     * higher ids first.
     */
    @Query("SELECT * FROM field_ops ORDER BY dateText DESC, id DESC") fun all(): Flow<List<FieldOp>>
    @Query("SELECT * FROM field_ops") suspend fun list(): List<FieldOp>
    @Insert suspend fun insert(op: FieldOp): Long
    @Insert suspend fun insertAll(ops: List<FieldOp>)
    @Update suspend fun update(op: FieldOp)
    /**
     * Inserts the row when no row has its id, otherwise updates that row.
     */
    @Upsert suspend fun replace(op: FieldOp)
    @Delete suspend fun delete(op: FieldOp)
    @Query("DELETE FROM field_ops") suspend fun clear()
}
