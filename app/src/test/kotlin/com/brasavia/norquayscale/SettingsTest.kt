/*
 * Exercises the Settings and Unlock screens and the view model jobs behind them: flagging ticket
 * gaps, the fuel price, backup to a zip, restore from a picked file and code redemption. Tests
 * drive the UI where possible and check the view model's StateFlows. waitFor pumps the main looper
 * so the view model's coroutines can finish. Intents the app starts are read back from the
 * activity shadow, and a restore is answered by feeding a result to the picker intent. tables
 * snapshots every DAO, so a restore can be compared with the state before it.
 */
package com.brasavia.norquayscale

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.zip.ZipInputStream
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule(order = 0) val db = FreshDb()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /** waitUntil alone does not run the main looper, where the view model's coroutines resume. */
    private fun waitFor(check: () -> Boolean) = compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); check() }

    private fun open(screen: String) {
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText(screen).performClick()
    }

    private fun scrollTo(text: String): SemanticsNodeInteraction {
        // Scrolls the screen's scrollable container until a node containing the text is composed.
        // The returned node uses the same substring match.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true))
        return compose.onNodeWithText(text, substring = true)
    }

    /** The intent the app last handed to another activity (share sheet or file picker). */
    private fun started(): Intent {
        // Peeking first means the wait does not consume the intent; nextStartedActivity then
        // removes it.
        waitFor { shadowOf(compose.activity).peekNextStartedActivity() != null }
        return shadowOf(compose.activity).nextStartedActivity
    }

    /**
     * Comparing these lists compares the rows of nine tables in a fixed order.
     */
    private suspend fun tables(vm: AppVm) = listOf(vm.ticketDao.list(), vm.binDao.list(), vm.contractDao.list(),
        vm.transferDao.list(), vm.rateDao.listRates(), vm.rateDao.listCosts(), vm.fieldDao.list(),
        vm.fieldOpDao.list(), vm.invoiceDao.list())

    @Test fun settingsReachTheJobsThatReadThem() {
        val vm = compose.activity.appVm()
        // Keeps both flows collected while the test runs, so their values keep updating while they
        // are checked.
        vm.viewModelScope.launch { merge(vm.missingTickets, vm.fuelSheet).collect() }
        runBlocking { listOf("101", "104").forEach { vm.ticketDao.insert(Ticket(ticketNumber = it)) } }
        open("Settings")
        compose.onNode(isToggleable() and hasAnySibling(hasText("Flag missing ticket numbers"))).performClick()
        // With the flag on, tickets 101 and 104 leave 102 and 103 missing.
        waitFor { vm.missingTickets.value == listOf(102, 103) }
        scrollTo("Mapbox token").performTextInput("pk.local")
        scrollTo("Fuel price per litre").performTextInput("1.5")
        scrollTo("Save settings").performClick()
        // The fuel price reaches fuelSheet after saving, and the token is then read straight from
        // the view model.
        waitFor { vm.fuelSheet.value.pricePerLitre == 1.5 }
        assertEquals("pk.local", vm.mapboxToken.value)
    }

    @Test fun backUpSharesAZipWithTheRecordsAndPhotos() {
        val vm = compose.activity.appVm()
        // A two-byte photo file under filesDir/tickets is linked from a ticket, so the backup must
        // include it.
        val photo = File(compose.activity.filesDir, "tickets/t1.jpg").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2)) }
        runBlocking { vm.ticketDao.insert(Ticket(ticketNumber = "7", photoPath = photo.path)) }
        open("Settings")
        scrollTo("Back up").performClick()
        // The chooser wraps the share intent, whose EXTRA_STREAM is the zip's URI. The URI's path
        // is resolved under filesDir.
        val uri = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val names = ZipInputStream(File(compose.activity.filesDir, uri.path!!).inputStream()).use { zip ->
            generateSequence { zip.nextEntry?.name }.toList()
        }
        // The records come first as backup.json, then each photo under photos/ by its file name.
        assertEquals(listOf("backup.json", "photos/t1.jpg"), names)
    }

    @Test fun restoreOfAPickedBackupReplacesEveryTable() {
        val vm = compose.activity.appVm()
        // before holds one row per table, taken after the inserts.
        val before = runBlocking {
            vm.ticketDao.insert(Ticket(ticketNumber = "1", commodity = "wheat", netKg = 20_000.0))
            vm.binDao.insert(Bin(name = "B1", capacityBushels = 5_000.0))
            vm.contractDao.insert(Contract(binId = 1, contractor = "Co-op", bushels = 900.0))
            vm.transferDao.insert(Transfer(binId = 1, destination = "Home", bushels = 50.0))
            vm.rateDao.upsertRate(CommodityRate("wheat", 7.5, 27.2))
            vm.rateDao.insertCost(CostLine(commodity = "wheat", label = "Trucking", perBushel = 0.2))
            vm.fieldDao.insert(Field(name = "North", acres = 160.0))
            vm.fieldOpDao.insert(FieldOp(fieldName = "North", kind = "seed", cost = 900.0))
            vm.invoiceDao.insert(Invoice(number = "1001", customer = "Co-op"))
            tables(vm)
        }
        // The backup is written directly through BackupWriter, before the tables are altered.
        val backup = runBlocking { BackupWriter(vm).run() }
        // Alters two tables after the backup so the restore has something to undo.
        runBlocking { vm.ticketDao.insert(Ticket(ticketNumber = "2")); vm.binDao.clear() }
        open("Settings")
        scrollTo("Restore").performClick()
        // Answers the file picker's intent with RESULT_OK and the backup file's URI.
        shadowOf(compose.activity).receiveResult(started(), Activity.RESULT_OK, Intent().setData(Uri.fromFile(backup)))
        waitFor { vm.backupState.value?.startsWith("Restored") == true }
        // The status line counts the restored rows for each table.
        scrollTo("Restored 1 loads, 1 bins, 1 contracts, 1 transfers").assertExists()
        // Every table must match the snapshot, so the extra ticket is gone and the bin is back.
        assertEquals(before, runBlocking { tables(vm) })
    }

    @Test fun aFileThatIsNotABackupLeavesTheTables() {
        val vm = compose.activity.appVm()
        runBlocking { vm.ticketDao.insert(Ticket(ticketNumber = "1")) }
        // Restores straight through the view model, without the picker.
        vm.restore(Uri.fromFile(File(compose.activity.filesDir, "notes.txt").apply { writeText("hello") }))
        waitFor { vm.backupState.value?.startsWith("Restore failed") == true }
        assertEquals("Restore failed: That file is not a Malter backup", vm.backupState.value)
        // The failed restore must leave the single ticket in place.
        assertEquals(1, runBlocking { vm.ticketDao.list() }.size)
    }

    @Test fun unlockRefusesAnEmptyCodeAndACodeTheServerCannotCheck() {
        val ctx = compose.activity
        open("Unlock")
        val unlock = compose.onNode(hasText("Unlock") and hasClickAction())
        // The button starts disabled when no code is entered, and redeem also rejects a blank
        // code.
        unlock.assertIsNotEnabled()
        assertEquals(Billing.RedeemResult.Failure("Enter your code."), runBlocking { Billing.redeem(ctx, "  ") })
        scrollTo("Unlock code").performTextInput("abc-123")
        unlock.performClick()
        // The code is sent to the server, which cannot check it, and the test waits for an error
        // naming the server's host.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("fenbrook.example", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // After the failure neither the live subscription flag nor the stored entitlement is set,
        // and no license code is saved.
        assertFalse(Billing.subscribed.value || Entitlements.subscribed(ctx))
        assertEquals(null, Entitlements.licenseCode(ctx))
        // The feature list is still offered.
        scrollTo(Feature.REPORTS.title).assertExists()
    }
}
