/*
 * Drives the yard map and the bin editor of MainActivity with Compose test actions under
 * Robolectric, on a fixed phone-sized screen, and checks the results both on screen and in the
 * database through the activity's view model and its DAOs. Each test seeds rows with blocking DAO
 * calls, opens the yard from the menu, and then waits on text or on DAO reads, because Room
 * delivers on other threads and the screen catches up later. FreshDb is the outer rule, so it
 * empties the database before the activity starts and again after the compose rule has closed it.
 */
package com.brasavia.norquayscale

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class YardTest {
    /**
     * The lower order makes this rule wrap the compose rule.
     */
    @get:Rule(order = 0) val db = FreshDb()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    /**
     * This getter asks the activity's ViewModelProvider on each use, so it returns the activity's
     * one AppVm rather than a new one.
     */
    private val vm get() = compose.activity.appVm()

    private fun bins() = runBlocking { vm.binDao.list() }
    /**
     * Returns what insert returns; several tests keep it as the bin's id for later lookups and
     * child rows.
     */
    private fun addBin(bin: Bin) = runBlocking { vm.binDao.insert(bin) }
    /**
     * Matches on a substring and waits up to 5 s; waitUntil throws if the text never appears,
     * which fails the test.
     */
    private fun waitText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun openYard() {
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Yard & bins").performClick()
    }

    /** Opens the yard, taps the bin and waits for the editor to hold it (title and name field). */
    private fun openBin(name: String) {
        openYard()
        waitText(name)
        compose.onNodeWithText(name).performClick()
        // The map shows the name only once, so a count of two means the editor has opened.
        compose.waitUntil(5_000) { compose.onAllNodesWithText(name).fetchSemanticsNodes().size == 2 }
    }

    @Test fun theMapShowsEachBinWithItsLevelAndTheStorage() {
        addBin(Bin(name = "N1", commodity = "Wheat", capacityBushels = 5000.0, startingBushels = 1200.0))
        openYard()
        waitText("1,200 / 5,000 bu")
        compose.onNodeWithText("Available", substring = true).assertExists()
    }

    @Test fun aBinHoldingMoreThanItsCapacityFillsTheRingAndNoMore() {
        addBin(Bin(name = "N1", commodity = "Wheat", capacityBushels = 1000.0, startingBushels = 1500.0))
        openYard()
        // 1,500 bu in a 1,000 bu bin would be 150%, but the label must read 100%.
        waitText("1,500 bu  ·  100%")
    }

    @Test fun theYardChooserFiltersTheBins() {
        addBin(Bin(name = "A1", location = "North"))
        addBin(Bin(name = "B1", location = "South"))
        openYard()
        waitText("B1")
        compose.onNodeWithText("North").performClick()
        // The test waits for B1 to disappear rather than asserting at once, because the filtered
        // list arrives asynchronously.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("B1", substring = true).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("A1", substring = true).assertExists()
    }

    @Test fun theFreePlanKeepsOneBinAndShowsTheUpsell() {
        openYard()
        compose.onNodeWithText("Add bin").performClick()
        waitText("Bin name")
        // The first Add bin creates "Bin 1" and opens its editor, which is why the "Bin name"
        // field appears.
        assertEquals(listOf("Bin 1"), bins().map { it.name })
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Add bin").performClick()
        // The second Add bin must be refused, so the count stays at one.
        waitText("The free plan keeps one bin")
        assertEquals(1, bins().size)
    }

    @Test fun aSubscriberAddsSeveralBins() {
        Entitlements.setSubscribed(compose.activity, true)
        Billing.refreshLocal(compose.activity)
        openYard()
        compose.onNodeWithText("How many").performTextInput("3")
        compose.onNodeWithText("Add several").performClick()
        // Three bins added at once are named B1, B2 and B3 in order.
        waitText("B3")
        assertEquals(listOf("B1", "B2", "B3"), bins().map { it.name })
    }

    @Test fun draggingABinMovesItAndStaysOnTheMap() {
        addBin(Bin(name = "Bin 1"))
        openYard()
        waitText("Bin 1")
        // Ten steps of 500 px move the bin far past the right edge, so the stored x must stop at
        // 0.97 rather than go off the map.
        compose.onNodeWithText("Bin 1").performTouchInput { down(center); repeat(10) { moveBy(Offset(500f, 0f)) }; up() }
        // The float is compared exactly, so the stored x must be exactly 0.97f.
        compose.waitUntil(5_000) { bins().single().x == 0.97f }
        assertEquals(0.5f, bins().single().y)
    }

    @Test fun theBinEditorSavesTheBin() {
        val id = addBin(Bin(name = "Bin 1"))
        openBin("Bin 1")
        compose.onNodeWithText("Capacity").performTextInput("8000")
        compose.onNodeWithText("Commodity").performTextInput("Canola")
        compose.onNodeWithText("Save").performClick()
        // loadBin may return null, and the !! then fails the wait.
        compose.waitUntil(5_000) { runBlocking { vm.loadBin(id) }!!.capacityBushels == 8000.0 }
        assertEquals("Canola", runBlocking { vm.loadBin(id) }!!.commodity)
    }

    @Test fun contractsOnABinAreAddedEditedAndRemoved() {
        addBin(Bin(name = "Bin 1", startingBushels = 1000.0))
        openBin("Bin 1")
        compose.onNodeWithText("Add contract").performClick()
        waitText("Contractor")
        compose.onNodeWithText("Contractor").performTextInput("Prairie Grain")
        compose.onNodeWithText("Bushels").performTextInput("800")
        // Starting stock minus the contract: 1,000 − 800 = 200 free. No Save is pressed, so the
        // contract is stored as it is typed, and the next line checks that.
        waitText("800 contracted · 200 free")
        assertEquals("Prairie Grain", runBlocking { vm.contractDao.list() }.single().contractor)
        compose.onNodeWithContentDescription("Remove contract").performClick()
        compose.waitUntil(5_000) { runBlocking { vm.contractDao.list() }.isEmpty() }
    }

    @Test fun transfersAreStoredAndRemoved() {
        addBin(Bin(name = "Bin 1", startingBushels = 1000.0))
        openBin("Bin 1")
        compose.onNodeWithText("Add transfer").performClick()
        waitText("Destination")
        compose.onNodeWithText("Destination").performTextInput("Hogs")
        compose.onNodeWithText("Bushels").performTextInput("200")
        // The 800 is the 1,000 bu start less the 200 bu transfer.
        waitText("800 of 0 bu in bin")
        assertEquals("Hogs", runBlocking { vm.transferDao.list() }.single().destination)
        compose.onNodeWithContentDescription("Remove transfer").performClick()
        compose.waitUntil(5_000) { runBlocking { vm.transferDao.list() }.isEmpty() }
    }

    /**
     * Sorted by date, Cattle (09-01) comes before Hogs (10-01). While the date is retyped one
     * character at a time, "2026-1" still sorts first, but "2026-12" sorts after "2026-10-01", so
     * the row moves mid-typing. The focused field must keep following Cattle's row.
     */
    @Test fun retypingADateThatReSortsATransferStaysInItsRow() {
        val id = addBin(Bin(name = "Bin 1"))
        runBlocking {
            vm.transferDao.insert(Transfer(binId = id, destination = "Hogs", dateText = "2026-10-01"))
            vm.transferDao.insert(Transfer(binId = id, destination = "Cattle", dateText = "2026-09-01"))
        }
        openBin("Bin 1")
        waitText("2026-09-01")
        compose.onNodeWithText("2026-09-01").performTextClearance()
        // Reads the view model's current transfer list directly, keyed by destination, so the
        // check does not depend on row order.
        fun dates() = vm.transfers.value.associate { it.destination to it.dateText }
        "2026-12-01".indices.forEach { i ->
            compose.onNode(isFocused()).performTextInput("2026-12-01"[i].toString())
            // After each character, Hogs must be unchanged and Cattle must hold exactly the prefix
            // typed so far.
            compose.waitUntil(5_000) { dates() == mapOf("Hogs" to "2026-10-01", "Cattle" to "2026-12-01".take(i + 1)) }
        }
    }

    @Test fun deletingABinDropsItsContractsAndTransfers() {
        val id = addBin(Bin(name = "Bin 1"))
        // One contract and one transfer are tied to the bin, so that deleting the bin has children
        // to remove.
        runBlocking { vm.contractDao.insert(Contract(binId = id)); vm.transferDao.insert(Transfer(binId = id)) }
        openBin("Bin 1")
        compose.onNodeWithContentDescription("Delete bin").performClick()
        compose.waitUntil(5_000) { bins().isEmpty() }
        // Both lists are joined, so a leftover in either one fails the test.
        assertTrue(runBlocking { vm.contractDao.list() + vm.transferDao.list() }.isEmpty())
    }

    @Test fun levelsFollowLoadsContractsAndTransfers() {
        val id = addBin(Bin(name = "Bin 1", commodity = "Wheat", capacityBushels = 5000.0, startingBushels = 500.0))
        runBlocking {
            val contract = vm.contractDao.insert(Contract(binId = id, contractor = "Prairie Grain", bushels = 800.0))
            // Over 27.2155 kg per bushel this is 27,215.5 kg.
            vm.ticketDao.insert(Ticket(commodity = "Wheat", toLocation = "Bin 1", netKg = 27_215.5)) // 1,000 bu in
            // Lower case with a trailing space, so the load only counts against Bin 1 if names
            // match without regard to case or outer spaces.
            vm.ticketDao.insert(Ticket(commodity = "Wheat", fromLocation = "bin 1 ", netKg = 13_607.75, contractId = contract)) // 500 bu out on it
            vm.transferDao.insert(Transfer(binId = id, destination = "Hogs", bushels = 200.0))
        }
        openYard()
        waitText("800 / 5,000 bu") // 500 + 1,000 − 500 − 200
        // 800 bu contracted less the 500 bu hauled on it leaves 300 open.
        compose.onNodeWithText("Prairie Grain · Bin 1: 300 bu open").performClick()
        // The bin holds 800, and 300 of that is still owed, leaving 500 free.
        waitText("300 contracted · 500 free")
    }
}
