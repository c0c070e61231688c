/*
 * Covers the loads home screen and editor: scanning and picking ticket images, adding by hand,
 * free-plan limits, editing and deleting with history and undo, contracts and bins, grouping and
 * alerts, and exports. Test tickets are PNGs drawn by ticketPng, handed to the app through
 * Robolectric's activity shadow as a picker result or a camera output file. Rows come from seed or
 * the view model's actions, and checks read the DAOs, the view model's flows or the history table,
 * mostly by polling with until.
 */
package com.brasavia.norquayscale

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.IntentCompat
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1600dp", shadows = [ReportsTest.DrawnTextPdf::class])
class LoadsTest {
    @get:Rule(order = 0) val db = FreshDb()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val vm get() = compose.activity.appVm()
    /**
     * Sorted by id so the last entry is the most recently inserted load.
     */
    private fun tickets() = runBlocking { vm.ticketDao.list() }.sortedBy { it.id }
    /**
     * Takes one emission of the recent-history flow as a snapshot.
     */
    private fun history() = runBlocking { AppDb.get(compose.activity).history().recent().first() }
    /**
     * Waits until the view model shows as many tickets as were seeded, which assumes the table
     * started empty.
     */
    private fun seed(vararg t: Ticket) = runBlocking { t.forEach { vm.ticketDao.insert(it) } }.also { until { vm.allTickets.value.size == t.size } }
    private fun shows(text: String) = until { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Polls for up to twenty seconds.
     */
    private fun until(done: () -> Boolean) = compose.waitUntil(20_000, done)
    private fun tap(text: String) = compose.onNodeWithText(text, substring = true).performClick()

    /** A printed ticket, black text on white, one line per row. */
    private fun ticketPng(vararg lines: String): File {
        // 1,000 px wide and 90 px per line; eleven lines give 200 + 11 × 90 = 1,190 px.
        val bmp = Bitmap.createBitmap(1000, 200 + lines.size * 90, Bitmap.Config.ARGB_8888)
        val paint = Paint().apply { textSize = 56f; isAntiAlias = true }
        // Baselines start at 120 px and step 90 px, so a 56 px font does not overlap the next
        // line.
        Canvas(bmp).apply { drawColor(Color.WHITE); lines.forEachIndexed { i, s -> drawText(s, 60f, 120f + i * 90f, paint) } }
        // Always the same file name, so each call overwrites the previous image.
        return File(compose.activity.cacheDir, "ticket.png").also { f -> f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    /** Picks [png] from the home screen as the image picker would hand it back. */
    private fun pick(png: File) {
        tap("Pick photo")
        val activity = shadowOf(compose.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
    }

    /** Takes [png] with the camera from the home screen, written where the app asked the camera to. */
    private fun snap(png: File) {
        tap("Scan ticket")
        val activity = shadowOf(compose.activity)
        val camera = activity.nextStartedActivityForResult.intent
        // The camera is asked to write to an output Uri, and only that Uri's last segment is used
        // to place the file under filesDir/tickets.
        val name = IntentCompat.getParcelableExtra(camera, MediaStore.EXTRA_OUTPUT, Uri::class.java)!!.lastPathSegment!!
        png.copyTo(File(compose.activity.filesDir, "tickets/$name"))
        // Returns no data intent, since the image is already where the app expected it.
        activity.receiveResult(camera, Activity.RESULT_OK, null)
    }

    // Native graphics draws the ticket's text; the PDF stand-in needs the legacy canvas.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun scanReadsAPrintedTicketIntoALoadAndOpensIt() {
        snap(ticketPng("SCALE TICKET", "04512", "3/7/24", "Commodity:", "Wheat", "Driver:", "Dave Smith",
            "Truck ID: 17", "Gross: 65,940 kg", "Tare: 20,000 kg", "Net: 45,940 kg"))
        shows("Save")
        val t = tickets().single()
        // The date "3/7/24" is stored as "2024-03-07", and comma-grouped weights are read as
        // numbers.
        assertEquals(Ticket(t.id, "04512", "2024-03-07", "Wheat", "Dave Smith", "17", grossKg = 65940.0, tareKg = 20000.0,
            netKg = 45940.0, photoPath = t.photoPath, createdAt = t.createdAt), t)
        assertTrue(File(t.photoPath!!).exists())
        // Each scan logs a history entry summarising the commodity, ticket number and net weight.
        assertEquals("Scanned load: Wheat #04512, 45,940 kg", history().single().summary)
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun aScanThatReadsNothingKeepsABlankLoadAndSaysSo() {
        pick(ticketPng())
        shows("Save")
        // An image with no text still creates a load, with a net weight of zero.
        assertEquals(0.0, tickets().single().netKg, 0.0)
        compose.onNodeWithContentDescription("Back").performClick()
        shows("Couldn't read the weights")
        tap("Dismiss")
        // Dismissing the message clears the scan error in the view model.
        until { vm.scan.value.error == null }
    }

    @Test fun addByHandCarriesTheNewestLoadsDetailsAndOpensTheEditor() {
        seed(Ticket(ticketNumber = "0101", dateText = "2024-09-01", commodity = "Canola", driver = "Ann", truckId = "T9",
            fromLocation = "Home", toLocation = "Bin 3", netKg = 30000.0))
        tap("Add by hand")
        shows("Save")
        val added = tickets().last()
        // The new load copies the newest load's date, commodity, driver, truck and both locations,
        // but not its ticket number or weights.
        assertEquals(Ticket(added.id, dateText = "2024-09-01", commodity = "Canola", driver = "Ann", truckId = "T9",
            fromLocation = "Home", toLocation = "Bin 3", createdAt = added.createdAt), added)
    }

    @Test fun freePlanAddsOneLoadADayThenShowsTheUpsell() {
        // No subscription is set, so the free plan's daily limits apply.
        tap("Add by hand")
        shows("Save")
        compose.onNodeWithContentDescription("Back").performClick()
        tap("Add by hand")
        shows("The free plan adds one load a day")
        tap("Not now")
        pick(ticketPng())
        shows("The free plan reads one ticket a day")
        // Neither upsell added anything, so the first load is the only one.
        assertEquals(1, tickets().size)
    }

    @Test fun editAndSaveStoresTheLoadAndLogsTheOldOne() {
        seed(Ticket(ticketNumber = "0101", commodity = "Wheat", netKg = 30000.0))
        val before = tickets().single()
        tap("#0101 Wheat")
        shows("Save")
        compose.onNodeWithText("Ticket number").performTextReplacement("0102")
        compose.onNodeWithText("Commodity").performTextReplacement("Barley")
        // A comma-grouped entry such as "31,500" saves as 31500.0.
        compose.onNodeWithText("Net kg").performTextReplacement("31,500")
        tap("Save")
        until { tickets().single().ticketNumber == "0102" }
        assertEquals(before.copy(ticketNumber = "0102", commodity = "Barley", netKg = 31500.0), tickets().single())
        val entry = history().single()
        // The history entry is an edit whose snapshot decodes back to the load as it was before
        // the change.
        assertEquals(Change.EDITED to before, entry.changeType to Snapshots.ticket(entry.snapshot))
    }

    @Test fun theEditorOffersTheFieldsListsNamesFirst() {
        runBlocking { listOf("North 40", "Creek quarter").forEach { vm.fieldDao.insert(Field(name = it)) } }
        // The load's current field, "South 80", is not in the fields list; the editor still offers
        // the list's names to pick from.
        seed(Ticket(ticketNumber = "0101", fieldName = "South 80"))
        tap("#0101")
        shows("Creek quarter")
        tap("North 40")
        tap("Save")
        until { tickets().single().fieldName == "North 40" }
    }

    @Test fun loadsHauledOnAContractFillIt() {
        // A 2,000 bu contract on bin North, filled by two loads of 1,000 bu each.
        val binId = runBlocking { vm.binDao.insert(Bin(name = "North", commodity = "Wheat")) }
        runBlocking { vm.contractDao.insert(Contract(binId = binId, contractor = "Co-op", bushels = 2000.0)) }
        seed(Ticket(ticketNumber = "0101", netKg = 27_215.5), Ticket(ticketNumber = "0102", netKg = 27_215.5))
        fun haul(number: String) {
            tap("#$number")
            shows("Co-op · North")
            tap("Co-op · North")
            tap("Save")
            // The save is confirmed once the load holds a non-zero contract id.
            until { tickets().single { it.ticketNumber == number }.contractId != 0L }
        }
        haul("0101")
        compose.onNodeWithContentDescription("Menu").performClick()
        tap("Yard & bins")
        // After one load, 2,000 − 1,000 = 1,000 bu remain open.
        shows("Co-op · North: 1,000 bu open")
        compose.onNodeWithContentDescription("Back").performClick()
        haul("0102")
        compose.onNodeWithContentDescription("Menu").performClick()
        tap("Yard & bins")
        shows("Co-op · North: filled")
    }

    @Test fun sendingALoadToTheElevatorClearsOnlyItsBin() {
        seed(Ticket(ticketNumber = "0101", fromLocation = "Bin 2", toLocation = "Bin 1"))
        tap("#0101")
        shows("Elevator")
        compose.onNodeWithText("Elevator").performClick()
        tap("Save")
        // Choosing Elevator empties the destination and leaves the source bin as it was.
        until { tickets().single().toLocation == "" }
        assertEquals("Bin 2", tickets().single().fromLocation)
    }

    @Test fun deleteRemovesTheLoadAndHistoryUndoBringsItBack() {
        seed(Ticket(ticketNumber = "0101", commodity = "Wheat"))
        tap("#0101 Wheat")
        shows("Delete")
        tap("Delete")
        until { tickets().isEmpty() }
        compose.onNodeWithContentDescription("Menu").performClick()
        tap("History")
        tap("Undo")
        until { tickets().size == 1 }
        assertEquals("0101", tickets().single().ticketNumber)
    }

    @Test fun loadsAreGroupedTotalledFilteredAndSorted() {
        seed(Ticket(ticketNumber = "0101", commodity = "Wheat", driver = "Ann", netKg = 20000.0, createdAt = 1),
            Ticket(ticketNumber = "0102", commodity = "Canola", driver = "Bob", netKg = 30000.0, createdAt = 2),
            Ticket(ticketNumber = "0103", commodity = "wheat", driver = "Ann", netKg = 25000.0, createdAt = 3))
        fun visible() = vm.visibleTickets.value.map { it.ticketNumber }
        shows("All loads: 3 loads, 75,000 kg")
        tap("Wheat: 2 loads, 45,000 kg")
        // The commodity filter lists newest first by createdAt until "Oldest" reverses it.
        until { visible() == listOf("0103", "0101") }
        tap("Oldest")
        until { visible() == listOf("0101", "0103") }
        tap("Driver")
        shows("Bob: 1 loads, 30,000 kg")
        // Switching the grouping to driver drops the commodity filter, so all three show, still
        // oldest first.
        until { visible() == listOf("0101", "0102", "0103") }
    }

    @Test fun alertsShowMissingNumbersAndUnallocatedLoadsWhileTheirFlagsAreOn() {
        seed(Ticket(ticketNumber = "101"), Ticket(ticketNumber = "104", toLocation = "Bin 1"))
        // 101 has no bin at either end; 104 has Bin 1 as its destination.
        shows("Loads with no bin on either end: 1")
        assertTrue(compose.onAllNodesWithText("Missing ticket numbers", substring = true).fetchSemanticsNodes().isEmpty())
        // The missing-numbers alert stays hidden until its flag is set and the view model re-reads
        // prefs; then it lists the gaps 102 and 103 between 101 and 104.
        Prefs.setFlagMissingTickets(compose.activity, true)
        vm.refreshPrefs()
        shows("Missing ticket numbers: 102, 103")
    }

    @Test fun undoActsOnItsOwnKindOfRowOnly() {
        vm.addByHand {}
        vm.addBin {}
        until { runBlocking { vm.binDao.list() }.size == 1 }
        // Id 1 refers to the bin just added, since the database started empty.
        vm.addContract(1)
        vm.addTransfer(1)
        vm.addField {}
        // The invoice uses load 1, the load added by hand.
        vm.createInvoice(listOf(1), "Co-op", "", "", RateBasis.PER_LOAD, 100.0, "") {}
        until { history().size == 6 }
        compose.onNodeWithContentDescription("Menu").performClick()
        tap("History")
        until { vm.history.value.size == 6 }
        // mapOf keeps insertion order, so rows are undone invoice first and bin last, with
        // contract and transfer undone before the bin they point at.
        val rows = mapOf<Record, () -> Int>(
            Record.INVOICE to { runBlocking { vm.invoiceDao.list() }.size }, Record.FIELD to { runBlocking { vm.fieldDao.list() }.size },
            Record.CONTRACT to { runBlocking { vm.contractDao.list() }.size }, Record.TRANSFER to { runBlocking { vm.transferDao.list() }.size },
            Record.LOAD to { tickets().size }, Record.BIN to { runBlocking { vm.binDao.list() }.size },
        )
        rows.keys.forEachIndexed { done, kind ->
            until { vm.history.value.count { it.canUndo } == 6 - done }
            val undoable = vm.history.value.filter { it.canUndo }
            // Picks the Undo button at the same position as this kind's entry among the undoable
            // entries.
            compose.onAllNodesWithText("Undo")[undoable.indexOfFirst { it.recordType == kind }].performClick()
            until { rows.getValue(kind)() == 0 }
            // Every kind not yet undone must still hold its single row.
            rows.keys.drop(done + 1).forEach { other -> assertEquals(other.name, 1, rows.getValue(other)()) }
        }
        // Clear empties the history list.
        tap("Clear")
        shows("No changes yet.")
    }

    @Test fun exportWritesTheCsvAndPdfAndHandsThemToTheShareSheet() {
        seed(Ticket(ticketNumber = "0101", commodity = "Wheat", netKg = 30000.0))
        tap("Export CSV")
        tap("Export PDF")
        val files = File(compose.activity.filesDir, "exports").listFiles()!!.sortedBy { it.extension }
        assertEquals(listOf("csv", "pdf"), files.map { it.extension })
        // The blank between ticket number and commodity is the empty date column.
        assertTrue(files[0].readText().contains("0101,,Wheat") && files[1].readText().contains("0101"))
        // Both files are handed to a chooser started from the application context.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(compose.activity.application).nextStartedActivity.action)
    }
}
