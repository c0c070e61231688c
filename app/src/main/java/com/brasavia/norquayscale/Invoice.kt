package com.brasavia.norquayscale

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Locale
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

/**
 * Build the invoice lines: one line per ticket, or — for a lump-sum rate — a
 * single line for the whole load whose amount is the rate itself.
 */
fun buildInvoiceLines(
    tickets: List<Ticket>,
    basis: RateBasis,
    rate: Double,
    sheet: RateSheet,
): List<InvoiceLine> = when (basis) {
    // A lump sum bills the whole rate once, however many loads there are. The line's rate is 0.0
    // and its quantity is only a load count.
    RateBasis.LUMP_SUM -> listOf(
        InvoiceLine(
            description = "Hauling — ${tickets.size} ${if (tickets.size == 1) "load" else "loads"}",
            dateText = "",
            quantity = tickets.size.toDouble(),
            unit = "loads",
            rate = 0.0,
            amount = rate,
        ),
    )

    else -> tickets.map { t ->
        val qty = when (basis) {
            // Other bases, such as per load, bill a quantity of 1.0 for each ticket.
            RateBasis.PER_TONNE -> t.tonnes
            RateBasis.PER_BUSHEL -> sheet.bushels(t)
            else -> 1.0
        }
        InvoiceLine(
            description = buildString {
                append(t.commodity.ifBlank { "Load" })
                if (t.ticketNumber.isNotBlank()) append(" #${t.ticketNumber}")
                if (t.toLocation.isNotBlank()) append(" → ${t.toLocation}")
            },
            dateText = t.dateText,
            quantity = qty,
            unit = basis.unit,
            rate = rate,
            amount = qty * rate,
        )
    }
}

fun List<InvoiceLine>.toJsonArray(): String {
    val arr = JSONArray()
    forEach { arr.put(it.toJson()) }
    return arr.toString()
}

/** Next zero-padded sequential invoice number, one above the highest existing (1001 when none). */
fun nextInvoiceNumber(existing: List<Invoice>): String {
    // Only the digits are kept, so "INV-0042" reads as 42. Numbers without digits are skipped.
    val highest = existing.mapNotNull {
        it.number.filter(Char::isDigit).toIntOrNull()
    }.maxOrNull() ?: 1000
    // Pads to at least four digits, so a highest of 7 gives "0008". Past 9999 the number just
    // grows longer.
    return "%04d".format(Locale.CANADA, highest + 1)
}
