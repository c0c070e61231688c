package com.brasavia.norquayscale

import androidx.room.Entity
import androidx.room.PrimaryKey
import org.json.JSONArray

/**
 * A bill to a buyer.
 *
 * [lines] is a JSON array of [InvoiceLine] objects rather than a second table.
 */
@Entity(tableName = "invoices")
data class Invoice(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,

    /** Human-readable invoice number. */
    val number: String = "",

    val customer: String = "",
    val customerAddress: String = "",

    /** Issue date as text. */
    val dateText: String = "",

    /** A [RateBasis] name — what [rate] is priced per. */
    val basis: String = RateBasis.PER_TONNE.name,

    val rate: Double = 0.0,

    val notes: String = "",

    /** Marked paid by hand. */
    val paid: Boolean = false,

    /** [InvoiceLine] list, JSON. */
    val lines: String = "[]",

    val createdAt: Long = System.currentTimeMillis(),
) {
    val rateBasis get() = RateBasis.of(basis)

    /** The line items, or none if [lines] can't be parsed. */
    val lineItems: List<InvoiceLine>
        get() = try {
            // Malformed JSON or any bad element drops every line, not just the broken one, and
            // total then reads 0.
            val arr = JSONArray(lines)
            (0 until arr.length()).map { InvoiceLine.from(arr.getJSONObject(it)) }
        } catch (e: Throwable) {
            emptyList()
        }

    /**
     * Re-parses lines on every read. With no items the sum is 0.0.
     */
    val total: Double get() = lineItems.sumOf { it.amount }
}
