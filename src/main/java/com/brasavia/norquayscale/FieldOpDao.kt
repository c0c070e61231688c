package com.brasavia.norquayscale

import kotlinx.coroutines.flow.Flow

/**
 * all() streams as a Flow; the suspend calls return once.
 */
interface FieldOpDao {
    fun all(): Flow<List<FieldOp>>
    suspend fun list(): List<FieldOp>
    suspend fun insert(op: FieldOp): Long
    suspend fun insertAll(ops: List<FieldOp>)
    suspend fun update(op: FieldOp)
    suspend fun delete(op: FieldOp)
    suspend fun clear()
}
