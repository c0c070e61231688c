/*
 * Builds CSV and PDF export files in an exports folder inside the app's private files directory,
 * and passes them to other apps through a share intent. Each writer names its file, fills it from
 * tickets with a rate sheet, from a money report, or from an invoice, and returns the File for the
 * caller to pass to share. The CSV writers send every row through one escaping helper and write
 * numbers without grouping. The PDF writers draw onto a PdfDocument and track a running y
 * position, starting a new page whenever the next block would cross the bottom margin. Share needs
 * the file to sit where the app's FileProvider can serve it.
 */
package com.brasavia.norquayscale

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import java.io.BufferedWriter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes the ticket book, the money report and invoices as local CSV
 * and PDF files, and hands them to the Android share sheet.
 */
object Export {

    /**
     * Creates the exports folder on first use. mkdirs returns false when the folder already
     * exists, and that result is ignored, so every writer can call this without checking first.
     */
    private fun exportsDir(context: Context): File =
        File(context.filesDir, "exports").apply { mkdirs() }

    /**
     * Timestamp to the minute in the default time zone, as year-month-day then hour and minute on
     * a 24-hour clock. Two exports of the same kind made in the same minute get the same file
     * name, and the later write replaces the earlier file.
     */
    private fun stamp(): String =
        SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.CANADA).format(Date())

    /**
     * The Canadian locale gives comma thousands separators and a dot decimal, so
     * formatGrouped(12345.678, 1) yields 12,345.7. The default of zero decimals rounds to whole
     * units. Only the PDF writers use it.
     */
    private fun formatGrouped(value: Double, decimals: Int = 0): String =
        String.format(Locale.CANADA, "%,.${decimals}f", value)

    /**
     * Any amount at or below zero, negatives included, shows as an em dash instead of a figure.
     * 1234.5 becomes $1,234.50.
     */
    private fun money(value: Double): String =
        if (value <= 0) "—" else "$" + String.format(Locale.CANADA, "%,.2f", value)

    // ---------------------------------------------------------------
    // CSV
    // ---------------------------------------------------------------

    /**
     * One file: every ticket, then the totals by the chosen grouping.
     */
    fun writeCsv(
        context: Context,
        tickets: List<Ticket>,
        groupBy: GroupBy,
        sheet: RateSheet
    ): File {
        val file = File(exportsDir(context), "norquay-tickets-${stamp()}.csv")

        // use closes and flushes the writer even if a row throws, so the handle is released
        // although the file on disk may hold only part of the rows.
        file.bufferedWriter().use { out ->
            out.writeRow(
                listOf(
                    "Ticket #", "Date", "Commodity", "Driver", "Truck",
                    "From", "Bin / To", "Gross kg", "Tare kg", "Net kg",
                    "Tonnes", "Bushels", "Pay \$/bu", "Pay \$", "Costs \$",
                    "Net \$", "Notes"
                )
            )

            // Sorted by creation time, so detail rows run oldest first whatever order the list
            // arrives in. The PDF sorts the same way, which keeps both exports in step.
            tickets.sortedBy { it.createdAt }.forEach { t ->
                out.writeRow(
                    listOf(
                        t.ticketNumber,
                        t.dateText,
                        t.commodity,
                        t.driver,
                        t.truckId,
                        t.fromLocation,
                        t.toLocation,
                        formatWhole(t.grossKg),
                        formatWhole(t.tareKg),
                        formatWhole(t.netKg),
                        formatFixed(t.tonnes, 3),
                        formatFixed(sheet.bushels(t), 2),
                        formatFixed(sheet.payPerBushel(t.commodity), 3),
                        formatFixed(sheet.revenue(t), 2),
                        formatFixed(sheet.cost(t), 2),
                        formatFixed(sheet.margin(t), 2),
                        t.notes
                    )
                )
            }

            // Summary, separated from the detail by a blank line.
            out.newLine()
            // The section title is a one-cell row, so a spreadsheet shows it in the first column
            // only.
            out.writeRow(listOf("TOTALS BY ${groupBy.label.uppercase()}"))
            out.writeRow(
                listOf(
                    groupBy.columnHeader, "Loads", "Net kg", "Tonnes",
                    "Bushels", "Pay \$", "Costs \$", "Net \$"
                )
            )

            // Local helper that closes over out. The per-group rows and the grand total share it,
            // so both keep the same eight columns as the header above.
            fun writeTotalRow(key: String, total: GroupTotal) {
                out.writeRow(
                    listOf(
                        key,
                        total.loads.toString(),
                        formatWhole(total.netKg),
                        formatFixed(total.tonnes, 3),
                        formatFixed(total.bushels, 2),
                        formatFixed(total.revenue, 2),
                        formatFixed(total.cost, 2),
                        formatFixed(total.margin, 2)
                    )
                )
            }

            // Groups come in whatever order totalsBy returns them. Each GroupTotal carries its own
            // key, which fills the first column.
            tickets.totalsBy(groupBy, sheet).forEach {
                writeTotalRow(it.key, it)
            }

            // The grand total comes from grandTotal, not from summing the group rows, and is
            // written last under the fixed label ALL LOADS.
            writeTotalRow("ALL LOADS", tickets.grandTotal(sheet))
        }

        return file
    }

    /**
     * Every cell passes through escapeCsv before the join. newLine writes the platform line
     * separator, which on Android is a single line feed.
     */
    private fun BufferedWriter.writeRow(cells: List<String>) {
        write(cells.joinToString(",") { it.escapeCsv() })
        newLine()
    }

    /**
     * No grouping separators, so 1234567 kg prints as 1234567 and stays a plain number in a
     * spreadsheet instead of a quoted string.
     */
    private fun formatWhole(value: Double): String =
        String.format(Locale.CANADA, "%.0f", value)

    /**
     * Fixed decimals with no grouping. formatFixed(3.14159, 3) gives 3.142, using the half-up
     * rounding of Java's Formatter.
     */
    private fun formatFixed(value: Double, decimals: Int): String =
        String.format(Locale.CANADA, "%.${decimals}f", value)

    /** Quote any cell that would otherwise break a comma-delimited row. */
    private fun String.escapeCsv(): String {
        // Only comma, double quote and line feed trigger quoting. A cell reading Bin 3, north is
        // written with surrounding quotes added.
        val needsQuotes = any { it == ',' || it == '"' || it == '\n' }
        // Inner quotes are doubled before the cell is wrapped, so a cell reading 6" auger is
        // written as "6"" auger".
        return if (needsQuotes) {
            "\"" + replace("\"", "\"\"") + "\""
        } else {
            this
        }
    }

    // ---------------------------------------------------------------
    // PDF
    // ---------------------------------------------------------------

    /**
     * Letter-size and paginated: the totals by the chosen grouping,
     * then every load.
     */
    fun writePdf(
        context: Context,
        tickets: List<Ticket>,
        groupBy: GroupBy,
        sheet: RateSheet,
        subtitle: String
    ): File {
        val file = File(exportsDir(context), "norquay-hauling-${stamp()}.pdf")

        // In points, 612 by 792 is 8.5 by 11 inches. With a 40-point margin, text runs from x 40
        // to x 572, and every page-break test compares against y 752.
        val pageWidth = 612              // US Letter, points
        val pageHeight = 792
        val margin = 40f
        val marginRight = pageWidth - margin

        // Pages must be started and finished one at a time. newPage finishes the open page before
        // it starts the next one, and the last page is finished just before writing.
        val document = PdfDocument()

        val titlePaint = Paint().apply {
            textSize = 18f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val headPaint = Paint().apply {
            textSize = 10.5f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val bodyPaint = Paint().apply { textSize = 9f }
        val notePaint = Paint().apply {
            textSize = 8f
            color = 0xFF666666.toInt()
        }
        val rulePaint = Paint().apply {
            strokeWidth = 0.8f
            color = 0xFF999999.toInt()
        }

        // Column x-positions for the ticket table.
        val column = floatArrayOf(
            margin,          // ticket
            margin + 48f,    // date
            margin + 108f,   // commodity
            margin + 178f,   // from
            margin + 240f,   // bin
            margin + 300f,   // truck
            margin + 350f,   // net kg
            margin + 410f,   // bushels
            margin + 470f    // net $
        )

        // Column x-positions for the by-X summary.
        val summary = floatArrayOf(
            margin,
            margin + 118f,
            margin + 168f,
            margin + 236f,
            margin + 306f,
            margin + 378f,
            margin + 444f,
            margin + 500f
        )

        // pageNumber, page, canvas and y are mutable state shared by the local drawing functions
        // below. Every draw uses the current canvas at the current baseline y, then moves y down.
        var pageNumber = 0
        var page: PdfDocument.Page? = null
        var canvas: Canvas = Canvas()   // replaced on the first newPage()
        var y = 0f

        // Finishes any open page, starts the next numbered one, and redraws the title and stamp.
        // It leaves y at 86 (52 for the title, plus 14, plus 20), so content starts at the same
        // height on every page. Table headers are redrawn by the callers.
        fun newPage() {
            page?.let { document.finishPage(it) }
            pageNumber += 1
            page = document.startPage(
                PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()
            )
            canvas = page!!.canvas
            y = margin + 12f

            canvas.drawText("Malter — Hauling Report", margin, y, titlePaint)
            y += 14f

            // The time is read again for each page, so pages drawn across a minute boundary can
            // show different times.
            val stampText =
                "$subtitle   ·   grouped by ${groupBy.label.lowercase()}   ·   " +
                    SimpleDateFormat("MMM d, yyyy h:mm a", Locale.CANADA).format(Date()) +
                    "   ·   page $pageNumber"

            canvas.drawText(stampText, margin, y, notePaint)
            y += 20f
        }

        /** Draw the summary header. */
        fun summaryHeader() {
            canvas.drawText(groupBy.columnHeader, summary[0], y, headPaint)
            canvas.drawText("Loads", summary[1], y, headPaint)
            canvas.drawText("Net kg", summary[2], y, headPaint)
            canvas.drawText("Tonnes", summary[3], y, headPaint)
            canvas.drawText("Bushels", summary[4], y, headPaint)
            canvas.drawText("Pay", summary[5], y, headPaint)
            canvas.drawText("Costs", summary[6], y, headPaint)
            canvas.drawText("Net", summary[7], y, headPaint)
            // The header and each row step 14 points, the same 14 points the page-break test
            // reserves before each summary row.
            y += 14f
        }

        // Labels are cut to 18 characters to fit the 118-point first column. Bushel totals of zero
        // or less show a dash, matching how money() treats non-positive amounts.
        fun summaryRow(label: String, total: GroupTotal, paint: Paint) {
            canvas.drawText(label.take(18), summary[0], y, paint)
            canvas.drawText(total.loads.toString(), summary[1], y, paint)
            canvas.drawText(formatGrouped(total.netKg), summary[2], y, paint)
            canvas.drawText(formatGrouped(total.tonnes, 2), summary[3], y, paint)
            canvas.drawText(
                if (total.bushels > 0) formatGrouped(total.bushels, 1) else "—",
                summary[4], y, paint
            )
            canvas.drawText(money(total.revenue), summary[5], y, paint)
            canvas.drawText(money(total.cost), summary[6], y, paint)
            canvas.drawText(money(total.margin), summary[7], y, paint)
            y += 14f
        }

        // The first page must be started before any drawing, because until now canvas is the
        // placeholder that belongs to no page.
        newPage()

        // --- Summary -------------------------------------------------
        canvas.drawText("Totals by ${groupBy.label.lowercase()}", margin, y, headPaint)
        y += 6f
        canvas.drawLine(margin, y, marginRight, y, rulePaint)
        y += 14f
        summaryHeader()

        // Computed once here for the loop. The CSV calls totalsBy on its own, so the two exports
        // do not share this result.
        val groups = tickets.totalsBy(groupBy, sheet)

        groups.forEach { group ->
            if (y + 14f > pageHeight - margin) {
                // After a break the column header is drawn again, so each page of the summary can
                // be read on its own.
                newPage()
                summaryHeader()
            }
            summaryRow(group.key, group, bodyPaint)
        }

        // The grand total, drawn heavier.
        if (y + 34f > pageHeight - margin) newPage()
        // The 34 points tested just above equal the 4, 14 and 16 added here and after the total
        // row, so the rule, the total and the gap below it stay on one page.
        y += 4f
        canvas.drawLine(margin, y, marginRight, y, rulePaint)
        y += 14f
        // headPaint draws the grand total in bold. As in the CSV, the figures come from
        // grandTotal, not from the group rows.
        summaryRow("All loads", tickets.grandTotal(sheet), headPaint)
        y += 16f

        // --- Ticket detail -------------------------------------------
        if (y + 60f > pageHeight - margin) newPage()

        // The 60-point test before this keeps the Loads heading off the bottom of a page. The
        // heading, rule, column header and first row together use 6 plus 14 plus 13 plus 13
        // points, which fits inside 60.
        canvas.drawText("Loads", margin, y, headPaint)
        y += 6f
        canvas.drawLine(margin, y, marginRight, y, rulePaint)
        y += 14f

        // Steps 13 points, the same as each detail row and the row page-break test below.
        fun detailHeader() {
            canvas.drawText("Ticket", column[0], y, headPaint)
            canvas.drawText("Date", column[1], y, headPaint)
            canvas.drawText("Commodity", column[2], y, headPaint)
            canvas.drawText("From", column[3], y, headPaint)
            canvas.drawText("Bin", column[4], y, headPaint)
            canvas.drawText("Truck", column[5], y, headPaint)
            canvas.drawText("Net kg", column[6], y, headPaint)
            canvas.drawText("Bushels", column[7], y, headPaint)
            canvas.drawText("Net \$", column[8], y, headPaint)
            y += 13f
        }

        detailHeader()

        // Before each row, if 13 more points would cross y 752, a new page starts with its title
        // block and then this table's header, not the summary's header.
        tickets.sortedBy { it.createdAt }.forEach { t ->
            if (y + 13f > pageHeight - margin) {
                newPage()
                detailHeader()
            }

            // Each text field is cut to a character count set for the gap before the next column's
            // x, and an empty field shows as a dash.
            canvas.drawText(t.ticketNumber.take(8).ifEmpty { "—" }, column[0], y, bodyPaint)
            canvas.drawText(t.dateText.take(10).ifEmpty { "—" }, column[1], y, bodyPaint)
            canvas.drawText(t.commodity.take(11).ifEmpty { "—" }, column[2], y, bodyPaint)
            canvas.drawText(t.fromLocation.take(10).ifEmpty { "—" }, column[3], y, bodyPaint)
            canvas.drawText(t.toLocation.take(9).ifEmpty { "—" }, column[4], y, bodyPaint)
            canvas.drawText(t.truckId.take(8).ifEmpty { "—" }, column[5], y, bodyPaint)
            canvas.drawText(formatGrouped(t.netKg), column[6], y, bodyPaint)
            // Bushels at or below zero from the sheet show as a dash, the same rule as the summary
            // totals.
            canvas.drawText(
                sheet.bushels(t).let { if (it > 0.0) formatGrouped(it, 1) else "—" },
                column[7], y, bodyPaint
            )
            // money() dashes non-positive values, so a load whose costs match or exceed its pay
            // shows a dash in the Net column.
            canvas.drawText(money(sheet.margin(t)), column[8], y, bodyPaint)
            y += 13f
        }

        // Finishes the last page. newPage only finishes the page before the one it opens, and
        // writeTo needs every page finished.
        page?.let { document.finishPage(it) }

        // writeTo must come before close, because close releases the document. use closes the
        // output stream.
        file.outputStream().use { document.writeTo(it) }
        document.close()

        return file
    }

    // ---------------------------------------------------------------
    // The money picture
    // ---------------------------------------------------------------

    /**
     * One CSV, the whole money story: the overall totals, each crop,
     * where the costs went, the buyers, what was taken for the farm,
     * and anything with no rate set.
     */
    fun writeReportCsv(context: Context, report: MoneyReport): File {
        // Uses the same stamp naming as the ticket CSV, so repeated exports sit side by side in
        // the exports folder.
        val file = File(exportsDir(context), "norquay-money-${stamp()}.csv")

        file.bufferedWriter().use { out ->
            out.writeRow(listOf("EVERYTHING HAULED"))
            out.writeRow(listOf("Bushels", "Revenue", "Costs", "Net"))
            out.writeRow(
                listOf(
                    formatFixed(report.bushels, 2),
                    formatFixed(report.revenue, 2),
                    formatFixed(report.cost, 2),
                    formatFixed(report.net, 2)
                )
            )

            // Blank lines split the sections, so each block opens in a spreadsheet as its own
            // small table.
            out.newLine()
            out.writeRow(listOf("BY CROP"))
            // Net per bushel is written to four decimals. Every other money figure in this file
            // uses two.
            out.writeRow(listOf("Crop", "Bushels", "Revenue", "Costs", "Net", "Net per bushel"))
            report.byCommodity.forEach { c ->
                out.writeRow(
                    listOf(
                        c.label,
                        formatFixed(c.bushels, 2),
                        formatFixed(c.revenue, 2),
                        formatFixed(c.cost, 2),
                        formatFixed(c.net, 2),
                        formatFixed(c.netPerBushel, 4)
                    )
                )
            }

            // An optional section is skipped entirely when its list is empty, title included. The
            // crop block above is always written, even when it has no rows.
            if (report.costs.isNotEmpty()) {
                out.newLine()
                out.writeRow(listOf("WHERE THE COSTS WENT"))
                out.writeRow(listOf("Cost", "Amount"))
                report.costs.forEach { s ->
                    out.writeRow(listOf(s.label, formatFixed(s.cost, 2)))
                }
                // This closing row repeats the report's overall cost instead of summing the rows
                // above.
                out.writeRow(listOf("All costs", formatFixed(report.cost, 2)))
            }

            if (report.buyers.isNotEmpty()) {
                out.newLine()
                out.writeRow(listOf("BUYERS"))
                out.writeRow(
                    listOf("Buyer", "Bushels hauled", "Value hauled", "Bushels owed", "Value to come")
                )
                // One row per buyer: what was delivered and what is still outstanding, each given
                // as bushels and as value.
                report.buyers.forEach { b ->
                    out.writeRow(
                        listOf(
                            b.buyer,
                            formatFixed(b.deliveredBushels, 2),
                            formatFixed(b.deliveredValue, 2),
                            formatFixed(b.outstandingBushels, 2),
                            formatFixed(b.outstandingValue, 2)
                        )
                    )
                }
            }

            // In these rows the Worth column is filled from each entry's revenue field.
            if (report.colonyDraw.isNotEmpty()) {
                out.newLine()
                out.writeRow(listOf("TAKEN FOR THE FARM"))
                out.writeRow(listOf("Went to", "Bushels", "Worth"))
                report.colonyDraw.forEach { c ->
                    out.writeRow(listOf(c.label, formatFixed(c.bushels, 2), formatFixed(c.revenue, 2)))
                }
            }

            // Unpriced entries are plain strings, one per row in the first column. The title flags
            // them as left out of the money totals.
            if (report.unpriced.isNotEmpty()) {
                out.newLine()
                out.writeRow(listOf("NO RATE SET — not counted in the money"))
                report.unpriced.forEach { s -> out.writeRow(listOf(s)) }
            }
        }

        return file
    }

    /**
     * The money picture as a PDF — letter size, paginated.
     */
    fun writeReportPdf(context: Context, report: MoneyReport): File {
        // Same base name and stamp as the money CSV, differing only in the extension.
        val file = File(exportsDir(context), "norquay-money-${stamp()}.pdf")

        val pageWidth = 612
        val pageHeight = 792
        val margin = 40f
        val marginRight = pageWidth - margin

        val document = PdfDocument()

        val titlePaint = Paint().apply {
            textSize = 18f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val headPaint = Paint().apply {
            textSize = 11f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val bodyPaint = Paint().apply { textSize = 9.5f }
        val notePaint = Paint().apply {
            textSize = 8f
            color = 0xFF666666.toInt()
        }
        val rulePaint = Paint().apply {
            strokeWidth = 0.8f
            color = 0xFF999999.toInt()
        }

        // Same shared drawing state as in the ticket PDF. The local functions below read and move
        // y.
        var pageNumber = 0
        var page: PdfDocument.Page? = null
        var canvas: Canvas = Canvas()
        var y = 0f

        // Leaves y at 88 on each page (52, plus 14, plus 22) after the title and the time-and-page
        // line.
        fun newPage() {
            page?.let { document.finishPage(it) }
            pageNumber += 1
            page = document.startPage(
                PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()
            )
            canvas = page!!.canvas
            y = margin + 12f
            canvas.drawText("Malter — Money", margin, y, titlePaint)
            y += 14f
            canvas.drawText(
                SimpleDateFormat("MMM d, yyyy h:mm a", Locale.CANADA).format(Date()) +
                    "   ·   page $pageNumber",
                margin, y, notePaint
            )
            y += 22f
        }

        // Starts a new page when need more points would cross y 752. heading and line both call it
        // before drawing, so no single block runs past the bottom margin.
        fun ensureRoom(need: Float) {
            if (y + need > pageHeight - margin) newPage()
        }

        // Moves y down 28 points (8, 5, 15) but asks for 40, so a heading is not left at the very
        // bottom of a page with little room under it.
        fun heading(text: String) {
            ensureRoom(40f)
            y += 8f
            canvas.drawText(text, margin, y, headPaint)
            y += 5f
            canvas.drawLine(margin, y, marginRight, y, rulePaint)
            y += 15f
        }

        // Label on the left, value right-aligned to the margin.
        fun line(left: String, right: String, paint: Paint = bodyPaint) {
            ensureRoom(15f)
            canvas.drawText(left, margin, y, paint)
            // measureText with the same paint gives the drawn width, so the value's right edge
            // lands at x 572 whatever its length or text size.
            canvas.drawText(right, marginRight - paint.measureText(right), y, paint)
            y += 15f
        }

        // The first page must be open before the first heading draws on canvas.
        newPage()

        heading("Everything hauled")
        line("Bushels", formatGrouped(report.bushels, 1))
        line("Revenue", money(report.revenue))
        line("Costs", money(report.cost))
        // The net line uses the bold heading paint. A loss appears as a dash, because money() does
        // not print negatives.
        line("Net", money(report.net), headPaint)
        // These two lines appear only when their values are positive.
        if (report.outstandingValue > 0) line("Still to come on contracts", money(report.outstandingValue))
        if (report.colonyValue > 0) line("Value taken for the farm", money(report.colonyValue))

        heading("By crop")
        // One line per crop: bushels beside the name, and revenue, cost and net as an equation on
        // the right.
        report.byCommodity.forEach { c ->
            line(
                "${c.label}  (${formatGrouped(c.bushels, 1)} bu)",
                "${money(c.revenue)} in  −  ${money(c.cost)}  =  ${money(c.net)}"
            )
        }

        if (report.costs.isNotEmpty()) {
            heading("Where the costs went")
            report.costs.forEach { s -> line(s.label, money(s.cost)) }
            line("All costs", money(report.cost), headPaint)
        }

        if (report.buyers.isNotEmpty()) {
            heading("Buyers")
            report.buyers.forEach { b ->
                line("${b.buyer}  —  ${formatGrouped(b.deliveredBushels, 0)} bu hauled", money(b.deliveredValue))
                // The owed sub-line is indented with spaces and drawn in the smaller gray paint.
                // It appears only when bushels are still outstanding.
                if (b.outstandingBushels > 0) {
                    line("     ${formatGrouped(b.outstandingBushels, 0)} bu still owed", money(b.outstandingValue), notePaint)
                }
            }
        }

        if (report.colonyDraw.isNotEmpty()) {
            heading("Taken for the farm")
            report.colonyDraw.forEach { c -> line("${c.label}  (${formatGrouped(c.bushels, 0)} bu)", money(c.revenue)) }
        }

        // Each unpriced entry gets a gray line with not counted on the right, matching the CSV's
        // section.
        if (report.unpriced.isNotEmpty()) {
            heading("No rate set")
            report.unpriced.forEach { s -> line(s, "not counted", notePaint) }
        }

        // page is null only if newPage never ran, which cannot happen here because newPage is
        // called before any heading.
        page?.let { document.finishPage(it) }
        file.outputStream().use { document.writeTo(it) }
        document.close()

        return file
    }

    // ---------------------------------------------------------------
    // Invoice
    // ---------------------------------------------------------------

    /**
     * The invoice: the line items with their dates, the total,
     * and any notes, on as many pages as they need.
     */
    fun writeInvoicePdf(context: Context, invoice: Invoice, businessName: String): File {
        // Named by the invoice number with no timestamp, so exporting the same invoice again
        // replaces the earlier file.
        val file = File(exportsDir(context), "invoice-${invoice.number}.pdf")

        val pageWidth = 612
        val pageHeight = 792
        val margin = 40f
        val marginRight = pageWidth - margin

        val document = PdfDocument()
        // Page one opens at once here, unlike in the report writers. ensureRoom reassigns page and
        // canvas when it breaks to a new page.
        var page = document.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create())
        var canvas = page.canvas
        // Content starts at y 60 on every page. Later pages carry no repeated header.
        var y = margin + 20f

        // Returns early while need points still fit above y 752. Otherwise it finishes the page
        // and opens the next, taking the new number from the current page's info.
        fun ensureRoom(need: Float) {
            if (y + need <= pageHeight - margin) return
            document.finishPage(page)
            page = document.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, page.info.pageNumber + 1).create())
            canvas = page.canvas
            y = margin + 20f
        }

        val titlePaint = Paint().apply {
            textSize = 22f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val headPaint = Paint().apply {
            textSize = 11f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val bodyPaint = Paint().apply { textSize = 10f }
        val notePaint = Paint().apply {
            textSize = 8.5f
            color = 0xFF666666.toInt()
        }
        val rulePaint = Paint().apply {
            strokeWidth = 0.8f
            color = 0xFF999999.toInt()
        }

        // Who sent it, and the word INVOICE with the number under it.
        canvas.drawText(businessName.ifBlank { "Invoice" }, margin, y, titlePaint)
        // INVOICE is right-aligned at x 572 and raised 6 points above the title baseline, with the
        // number 8 points below that baseline, so the two stack beside the business name.
        canvas.drawText("INVOICE", marginRight - headPaint.measureText("INVOICE"), y - 6, headPaint)
        canvas.drawText(
            "No. ${invoice.number}",
            marginRight - notePaint.measureText("No. ${invoice.number}"),
            y + 8, notePaint
        )
        y += 26f
        if (invoice.dateText.isNotBlank()) {
            canvas.drawText("Date: ${invoice.dateText}", margin, y, notePaint)
            y += 14f
        }

        // Who it is for.
        y += 8f
        canvas.drawText("Bill to", margin, y, headPaint)
        y += 14f
        canvas.drawText(invoice.customer.ifBlank { "—" }, margin, y, bodyPaint)
        y += 13f
        // The address is split on line feeds and blank lines are dropped; each remaining line sits
        // 13 points below the one before.
        invoice.customerAddress.split("\n").filter { it.isNotBlank() }.forEach { addrLine ->
            canvas.drawText(addrLine, margin, y, bodyPaint)
            y += 13f
        }

        // The lines.
        y += 14f
        canvas.drawLine(margin, y, marginRight, y, rulePaint)
        y += 16f

        // Left edges of the description, quantity, rate and amount columns. Descriptions are cut
        // to 38 characters to stay left of the quantity column at x 280.
        val cols = floatArrayOf(margin, margin + 240f, margin + 350f, margin + 440f)
        canvas.drawText("Description", cols[0], y, headPaint)
        canvas.drawText("Qty", cols[1], y, headPaint)
        canvas.drawText("Rate", cols[2], y, headPaint)
        canvas.drawText("Amount", cols[3], y, headPaint)
        y += 6f
        canvas.drawLine(margin, y, marginRight, y, rulePaint)
        y += 16f

        // Each item reserves 27 points, the most it can use: 11 for the date sub-line plus 16 down
        // to the next row.
        invoice.lineItems.forEach { l ->
            ensureRoom(27f)
            canvas.drawText(l.description.take(38), cols[0], y, bodyPaint)
            // Quantity is shown only when there is a unit, and rate only when it is positive, so a
            // flat charge shows just its amount.
            if (l.unit.isNotBlank()) canvas.drawText("${formatGrouped(l.quantity, 1)} ${l.unit}", cols[1], y, bodyPaint)
            if (l.rate > 0) canvas.drawText(money(l.rate), cols[2], y, bodyPaint)
            canvas.drawText(money(l.amount), cols[3], y, bodyPaint)
            if (l.dateText.isNotBlank()) {
                y += 11f
                canvas.drawText(l.dateText, cols[0], y, notePaint)
            }
            y += 16f
        }

        // 42 points covers the 4, 18 and 20 added for the rule, the total and the PAID line, so
        // the total block stays on one page.
        ensureRoom(42f)
        y += 4f
        canvas.drawLine(margin, y, marginRight, y, rulePaint)
        y += 18f
        // Created here because only the total line uses this larger bold paint.
        val totalPaint = Paint().apply {
            textSize = 14f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        canvas.drawText("Total", cols[2], y, totalPaint)
        canvas.drawText(money(invoice.total), cols[3], y, totalPaint)
        y += 20f
        if (invoice.paid) {
            // PAID is right-aligned to the margin on the line below the total.
            canvas.drawText("PAID", marginRight - headPaint.measureText("PAID"), y, headPaint)
        }

        // Notes, if any.
        if (invoice.notes.isNotBlank()) {
            // 51 points matches the 24, 14 and 13 used for the gap, the Notes title and the first
            // note line. Each later note line checks its own 13 points.
            ensureRoom(51f)
            y += 24f
            canvas.drawText("Notes", margin, y, headPaint)
            y += 14f
            // Notes keep their line breaks, blank lines included. Each line is cut to 80
            // characters with no wrapping.
            invoice.notes.split("\n").forEach { note ->
                ensureRoom(13f)
                canvas.drawText(note.take(80), margin, y, bodyPaint)
                y += 13f
            }
        }

        // page is never null in this writer, so the open page is finished directly.
        document.finishPage(page)
        file.outputStream().use { document.writeTo(it) }
        document.close()
        return file
    }

    // ---------------------------------------------------------------
    // Sharing
    // ---------------------------------------------------------------

    /**
     * Hand a generated file to the Android share sheet.
     *
     * [subject] is both the chooser title and the subject line passed
     * to receiving apps.
     */
    fun share(
        context: Context,
        file: File,
        mime: String,
        subject: String
    ) {
        // The authority must match a FileProvider declared for this package, and the file must lie
        // under one of that provider's configured paths. Otherwise getUriForFile throws
        // IllegalArgumentException.
        val uri = FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", file
        )

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, subject)
            // Lets the receiving app read the content URI without holding any storage permission
            // itself.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a context that is not an Activity,
        // such as the application context.
        context.startActivity(
            Intent.createChooser(intent, subject)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
