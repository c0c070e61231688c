/*
 * Room access to the invoices table, newest id first: all() streams the list and emits again on
 * change, list() reads it once, and byId gives null when no row matches.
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
interface InvoiceDao {
    @Query("SELECT * FROM invoices ORDER BY id DESC")
    fun all(): Flow<List<Invoice>>

    @Query("SELECT * FROM invoices ORDER BY id DESC")
    suspend fun list(): List<Invoice>

    @Query("SELECT * FROM invoices WHERE id = :id")
    suspend fun byId(id: Long): Invoice?

    @Insert suspend fun insert(invoice: Invoice): Long
    @Insert suspend fun insertAll(invoices: List<Invoice>)
    @Update suspend fun update(invoice: Invoice)
    /**
     * Inserts the invoice, or updates the row that already has its primary key.
     */
    @Upsert suspend fun replace(invoice: Invoice)
    @Delete suspend fun delete(invoice: Invoice)
    @Query("DELETE FROM invoices") suspend fun clear()
}
