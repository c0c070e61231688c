/*
 * Exercises the invoices screens on a tall screen: creating numbered invoices from picked loads,
 * taking the rate from settings, marking paid, editing, deleting and writing PDFs. Loads and
 * invoices are inserted straight through the view model's DAOs, then the screen is driven and
 * results are read back from invoiceDao or from the exported file. With the DrawnTextPdf shadow
 * from ReportsTest in place, the PDF tests read the written file back as text lines.
 * InvoiceLinesTest checks buildInvoiceLines and nextInvoiceNumber directly, with no UI.
 */
package com.brasavia.norquayscale

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import android.content.Intent
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2000dp", shadows = [ReportsTest.DrawnTextPdf::class])
class InvoicesTest {
    @get:Rule(order = 0) val db = FreshDb()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val vm get() = compose.activity.appVm()

    private fun load(number: String, netKg: Double) =
        runBlocking { vm.ticketDao.insert(Ticket(ticketNumber = number, commodity = "Wheat", netKg = netKg)) }

    private fun openInvoices() {
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Invoices").performClick()
    }

    /**
     * Matches only an editable field with this label, not other text that happens to read the
     * same.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits for the last load "#A2" to be listed, picks every load and uses the per-load basis.
     */
    private fun createInvoice(customer: String, rate: String) {
        compose.onNodeWithText("New invoice").performClick()
        waitFor("#A2")
        compose.onNodeWithText("All").performClick()
        field("Customer").performTextInput(customer)
        compose.onNodeWithText("Per load").performClick()
        field("Rate").performTextInput(rate)
        compose.onNodeWithText("Create invoice").performClick()
    }

    @Test fun createsNumberedInvoicesFromPickedLoads() {
        load("A1", 25_000.0); load("A2", 30_000.0)
        openInvoices()
        createInvoice("Prairie Co-op", "150")
        waitFor("Invoice 1001")
        // Two loads at $150 per load is $300.00.
        compose.onNodeWithText("Total $300.00").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        createInvoice("Hill Farms", "10")
        waitFor("Invoice 1002")
        // The list comes back newest first, and numbers count up from 1001.
        assertEquals(listOf("1002", "1001"), runBlocking { vm.invoiceDao.list() }.map { it.number })
    }

    @Test fun theNewInvoicesRateStartsFromTheDefaultRateInSettings() {
        load("A1", 25_000.0)
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Settings").performClick()
        // A default rate saved in settings becomes the starting rate of a new invoice.
        field("Default rate per tonne").performTextInput("12.5")
        compose.onNodeWithText("Save settings").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Back").performClick()
        openInvoices()
        compose.onNodeWithText("New invoice").performClick()
        waitFor("#A1")
        compose.onNodeWithText("All").performClick()
        field("Customer").performTextInput("Prairie Co-op")
        compose.onNodeWithText("Create invoice").performClick()
        // 25,000 kg is 25 t, and 25 t × $12.50 is $312.50; the rate field is left untouched.
        waitFor("Total $312.50")
    }

    @Test fun opensMarksPaidEditsAndDeletes() {
        runBlocking { vm.invoiceDao.insert(Invoice(number = "1001", customer = "Prairie Co-op")) }
        openInvoices()
        waitFor("1001 — Prairie Co-op")
        compose.onNodeWithText("1001 — Prairie Co-op").performClick()
        waitFor("Invoice 1001")
        compose.onNodeWithText("Paid").performClick()
        field("Customer").performTextReplacement("Hill Farms")
        compose.onNodeWithText("Save").performClick()
        // Waits on the database rather than the screen, since saving is asynchronous.
        compose.waitUntil(5_000) { runBlocking { vm.invoiceDao.list() }.single().paid }
        assertEquals("Hill Farms", runBlocking { vm.invoiceDao.list() }.single().customer)
        waitFor("1001 — Hill Farms")
        compose.onNodeWithText("1001 — Hill Farms").performClick()
        waitFor("Invoice 1001")
        compose.onNodeWithText("Delete").performClick()
        compose.waitUntil(5_000) { runBlocking { vm.invoiceDao.list() }.isEmpty() }
    }

    @Test fun writesAndSharesThePdf() {
        // One 25 t load at $12 per tonne makes a single $300 line.
        val lines = buildInvoiceLines(listOf(Ticket(netKg = 25_000.0)), RateBasis.PER_TONNE, 12.0, RateSheet())
        runBlocking { vm.invoiceDao.insert(Invoice(number = "1001", lines = lines.toJsonArray())) }
        openInvoices()
        waitFor("1001 — ")
        compose.onNodeWithText("1001 — ", substring = true).performClick()
        waitFor("Invoice 1001")
        compose.onNodeWithText("PDF").performClick()
        val pdf = File(compose.activity.filesDir, "exports/invoice-1001.pdf")
        // Each drawn text ends up on a line of its own, so the label, weight, rate and total are
        // checked one by one.
        assertTrue(pdf.readLines().containsAll(listOf("Load", "25.0 t", "$12.00", "Total", "$300.00")))
        // Sharing starts a chooser whose wrapped intent carries the PDF type.
        assertEquals("application/pdf", shadowOf(compose.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
    }

    @Test fun aLongInvoiceRunsOntoMorePages() {
        // Sixty $300 loads, enough lines to run past one page.
        val lines = buildInvoiceLines(List(60) { Ticket(netKg = 25_000.0) }, RateBasis.PER_TONNE, 12.0, RateSheet())
        runBlocking { vm.invoiceDao.insert(Invoice(number = "1002", lines = lines.toJsonArray(), notes = "Net 30 days")) }
        openInvoices()
        waitFor("1002 — ")
        compose.onNodeWithText("1002 — ", substring = true).performClick()
        waitFor("Invoice 1002")
        // The PDF button sits below the long list of lines, so the scrollable container scrolls it
        // into view first.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("PDF"))
        compose.onNodeWithText("PDF").performClick()
        val pdf = File(compose.activity.filesDir, "exports/invoice-1002.pdf")
        // The total, 60 × $300 = $18,000.00, and the notes still reach the file.
        assertTrue(pdf.readLines().containsAll(listOf("Total", "$18,000.00", "Net 30 days")))
    }
}

class InvoiceLinesTest {
    @Test fun eachBasisPricesTheLoadsAndNumbersFollowTheHighest() {
        val loads = listOf(Ticket(commodity = "Wheat", netKg = 27_215.5), Ticket(commodity = "Wheat", netKg = 54_431.0))
        val sheet = RateSheet()
        // Rate 2.0 on each basis; the loads are 27,215.5 kg and 54,431 kg, that is 1,000 and 2,000
        // bu.
        fun total(basis: RateBasis) = buildInvoiceLines(loads, basis, 2.0, sheet).sumOf { it.amount }
        // Per tonne: 81.6465 t × 2 = 163.293.
        assertEquals(163.293, total(RateBasis.PER_TONNE), 1e-6)
        // Per bushel: 3,000 bu × 2 = 6,000; per load: 2 loads × 2 = 4.
        assertEquals(6000.0, total(RateBasis.PER_BUSHEL), 1e-6)
        assertEquals(4.0, total(RateBasis.PER_LOAD), 1e-6)
        // A lump sum gives one line of the rate, whatever the number of loads.
        assertEquals(listOf(2.0), buildInvoiceLines(loads, RateBasis.LUMP_SUM, 2.0, sheet).map { it.amount })
        assertEquals("1001", nextInvoiceNumber(emptyList()))
        // With no invoices numbering starts at 1001; "INV-1042" counts as 1042, "draft" is
        // skipped, and the next number is 1043.
        assertEquals("1043", nextInvoiceNumber(listOf(Invoice(number = "INV-1042"), Invoice(number = "1007"), Invoice(number = "draft"))))
    }
}
