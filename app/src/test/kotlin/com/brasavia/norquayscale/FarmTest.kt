/*
 * Drives the farm crew screen end to end against a local SyncServer started for each test, with
 * the Room database reset before the activity launches. The helpers openFarm and joinAs must run
 * first, because they point the app at the server's URL and put this phone on a farm. Other phones
 * are played either by direct SyncApi calls or by Phone, which pairs an in-memory database and
 * renamed preferences with its own SyncEngine. Tests then trigger syncs through the screen, the
 * minute loop or Phone.sync, and assert on both databases and on the prefs.
 */
package com.brasavia.norquayscale

import android.content.Context
import android.content.ContextWrapper
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.room.Room
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import syncserver.SyncServer

/** The farm crew jobs, run against the sync server stand-in through the farm screen. */
@RunWith(AndroidJUnit4::class)
class FarmTest {
    /**
     * Order 0 makes FreshDb the outer rule, so the database is reset before the activity rule
     * launches MainActivity.
     */
    @get:Rule(order = 0) val db = FreshDb()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    /**
     * JUnit builds a new instance per test, so each test gets a server of its own, which stop
     * shuts down after the test.
     */
    private val server = SyncServer().start()
    /**
     * The application context, not the activity, so Prefs and AppDb read the same stores the app
     * itself uses.
     */
    private val ctx: Context get() = compose.activity.application
    private val local get() = AppDb.get(ctx)

    @After fun stop() = server.stop()

    private fun tap(text: String) = tap(compose.onNodeWithText(text))
    /**
     * Runs the node's click action directly rather than a touch gesture.
     */
    private fun tap(node: SemanticsNodeInteraction) = node.performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Substring match that only counts nodes, so it returns false instead of failing when the text
     * is absent.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls for up to five seconds, letting compose settle before each check.
     */
    private fun waitFor(check: () -> Boolean) = compose.waitUntil(5_000) { compose.waitForIdle(); check() }

    /** Opens "Farm crew" and points the app at the stand-in with the server field. */
    private fun openFarm() {
        // Prerequisite for joinAs and the start-farm test: it opens the farm screen and saves the
        // server URL there.
        compose.onNodeWithContentDescription("Menu").performClick()
        tap("Farm crew")
        tap("Change sync server")
        // Clears the field first so the URL typed next replaces any value already saved.
        compose.onNodeWithText("Sync server URL").performTextClearance()
        compose.onNodeWithText("Sync server URL").performTextInput(server.url)
        tap("Save")
    }

    /** Another phone starts the farm; this one joins it on screen with the code for [role]. */
    private fun joinAs(role: String): FarmSession {
        openFarm()
        // The owner's session comes from a direct API call on the same context, and its codes map
        // holds one join code per role.
        val owner = runBlocking { SyncApi.createFarm(ctx, "Hill Farm", "Al") }
        tap("Join a farm with a code")
        compose.onNodeWithText("6-letter code").performTextInput(owner.codes.getValue(role))
        compose.onNodeWithText("Your name").performTextInput("Bo")
        tap("Join")
        // Waits for the joined banner, whose role wording comes from Roles.label, before returning
        // the owner session for later API calls.
        waitFor { shown("You're on this farm as ${Roles.label(role)}") }
        return owner
    }

    @Test fun startAFarmAndRunTheCrew() {
        // Marks this phone subscribed before starting the farm, which is what the server later
        // reports as paid.
        Entitlements.setSubscribed(ctx, true)
        openFarm()
        tap("Start a new farm")
        compose.onNodeWithText("Farm name").performTextInput("Hill Farm")
        compose.onNodeWithText("Your name").performTextInput("Al")
        tap("Start farm")
        waitFor { shown("Invite the crew") }
        // The invite codes saved in prefs must match the three shown on the invite screen.
        val codes = Prefs.inviteCodes(ctx)
        listOf("owner", "manager", "driver").forEach { compose.onNodeWithText(codes.getValue(it)).assertExists() }
        // The owner's paid access is reported to the farm; a driver joining with the code gets no codes.
        waitFor { server.reported(Prefs.farmId(ctx)) == true }
        val ann = runBlocking { SyncApi.joinFarm(ctx, codes.getValue("driver"), "Ann") }
        assertEquals("driver", ann.role)
        // A driver's join returns an empty codes map, so only some roles get invite codes back.
        assertTrue(ann.codes.isEmpty())

        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithContentDescription("Menu").performClick()
        tap("Farm crew")
        // The exact text has two spaces on each side of the dot and appears once Ann's join
        // reaches this phone.
        waitFor { shown("Driver  ·  not synced yet") }
        tap(compose.onNodeWithContentDescription("Options for Ann"))
        tap("Make Manager")
        waitFor { shown("Manager  ·  not synced yet") }
        tap(compose.onNodeWithContentDescription("Options for Ann"))
        tap("Remove from farm")
        // After removal only the owner is left in the crew.
        waitFor { shown("Crew (1)") }
        // The removed member's token is refused with an HTTP 401 error; if the call succeeded, the
        // !! on the missing exception would fail the test.
        assertTrue(runCatching { runBlocking { SyncApi.status(ctx, ann.token) } }.exceptionOrNull()!!.message!!.startsWith("HTTP 401"))
    }

    @Test fun joinWithACodeThenLeave() {
        joinAs("driver")
        // A driver sees no invite codes.
        assertFalse(shown("Invite the crew"))
        runBlocking { local.bins().insert(Bin(name = "North")) }
        tap("Leave this farm")
        tap("Leave")
        waitFor { shown("Start a new farm") }
        assertFalse(Prefs.isJoined(ctx))
        // Leaving clears the joined flag in prefs and wipes local rows, as the bin count of zero
        // shows.
        assertEquals(0, runBlocking { local.bins().count() })
    }

    @Test fun aRemovedPhoneDropsTheFarmOnItsNextSync() {
        val owner = joinAs("manager")
        runBlocking { local.bins().insert(Bin(name = "North")) }
        // Finds this phone's member id by its join name "Bo", using the owner's token.
        val me = runBlocking { SyncApi.members(ctx, owner.token) }.first { it.name == "Bo" }
        runBlocking { SyncApi.removeMember(ctx, owner.token, me.id) }
        tap("Sync now")
        // The removal only takes effect when this phone next syncs, which drops the farm and
        // empties the bins table.
        waitFor { shown("This phone was removed from the farm.") }
        assertFalse(Prefs.isJoined(ctx))
        assertEquals(0, runBlocking { local.bins().count() })
    }

    @Test fun aCrewMemberGetsThePaidFarmsAccess() {
        val owner = joinAs("driver")
        // Starts unsubscribed, so the later true value can only come from the farm's paid flag
        // arriving by sync.
        assertFalse(Billing.subscribed.value)
        server.markPaid(owner.farmId)
        tap("Sync now")
        waitFor { Billing.subscribed.value }
    }

    /** A second phone on [session]: its own database and settings, synced by the app's own runOnce. */
    private inner class Phone(session: FarmSession) {
        /**
         * Adds a "-phone2" suffix to every preferences file name, so the second phone's settings
         * never overwrite this phone's.
         */
        private val settings = object : ContextWrapper(ctx) {
            override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("$name-phone2", mode)
        }
        /**
         * Held in memory and outside FreshDb, so each test that builds a Phone closes this
         * database itself.
         */
        val db: AppDb = Room.inMemoryDatabaseBuilder(ctx, AppDb::class.java).build()
        private val engine = SyncEngine(db)
        /**
         * Seeds the server URL and farm session before any sync, since runOnce reads both from
         * these settings.
         */
        init { Prefs.setSyncUrl(settings, server.url); Prefs.saveFarm(settings, session) }
        /**
         * Returns runOnce's result, which carries the pushed count checked later.
         */
        fun sync() = runBlocking { engine.runOnce(settings) }
    }

    /** Sync now on the farm screen, done once the last-synced time moves. */
    private fun syncHere() {
        // Syncing is done once lastSynced passes the value read before the tap.
        val at = Prefs.lastSynced(ctx)
        tap("Sync now")
        waitFor { Prefs.lastSynced(ctx) > at }
    }

    @Test fun aDeleteTravelsToAPhoneThatHoldsTheRowUnderAnotherId() {
        runBlocking { local.bins().insert(Bin(name = "South", location = "Yard")) }
        val bo = Phone(joinAs("manager"))
        // The join itself triggers a first sync; waiting for it keeps later syncs from overlapping
        // it.
        waitFor { Prefs.lastSynced(ctx) > 0 }
        runBlocking { bo.db.bins().insert(Bin(name = "North", location = "Yard")) } // row 1 there, row 2 here
        // The pushes and pulls that follow bring both bins onto both phones before the delete,
        // each under that phone's own id.
        bo.sync()
        syncHere()
        syncHere()
        bo.sync()
        // North is deleted here under this phone's id, which differs from Bo's.
        runBlocking { local.bins().delete(local.bins().list().single { it.name == "North" }) }
        syncHere()
        bo.sync()
        syncHere()
        assertEquals(listOf("South"), runBlocking { local.bins().list() }.map { it.name })
        assertEquals(listOf("South"), runBlocking { bo.db.bins().list() }.map { it.name })
        // Once everything has converged, a further sync has nothing left to push, so the delete is
        // not sent back.
        assertEquals(0, bo.sync().pushed)
        bo.db.close()
    }

    @Config(qualifiers = "w411dp-h2000dp") // the field's yield card and work log on one screen
    @Test fun aDriverPhoneShowsNoMoney() {
        // Fuel consumption and price are set so the elevators screen could show a fuel cost if
        // money were allowed.
        Prefs.setConsumption(ctx, "40")
        Prefs.setFuelPrice(ctx, "1.5")
        compose.activity.appVm().refreshFuelSettings()
        // Each insert is a source of a money figure: pay rate, load, field work cost, and elevator
        // distance for fuel.
        runBlocking {
            local.rates().upsertRate(CommodityRate("Wheat", payPerBushel = 8.0))
            local.tickets().insert(Ticket(ticketNumber = "T1", commodity = "Wheat", netKg = 27_215.5))
            local.fieldOps().insert(FieldOp(fieldName = "Home", cost = 100.0))
            local.fields().insert(Field(name = "Home"))
            local.elevators().insert(Elevator(name = "Viterra", distanceKm = 50.0))
        }
        // These rows stay on the phone after joining, so a driver's screens show the same data
        // without the dollar figures.
        joinAs("driver")
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor { shown("All loads: 1 loads") }
        // No text anywhere on the home screen may contain a dollar sign.
        assertFalse(shown("$"))
        compose.onNodeWithContentDescription("Menu").performClick()
        // Money screens are left out of a driver's menu; the label is passed as the failure
        // message.
        listOf("Invoices", "Reports", "Rates & costs").forEach { assertFalse(it, shown(it)) }
        tap("Fields")
        waitFor { shown("Home") }
        tap("Home")
        // The field page still shows yield and work notes, but no cost.
        waitFor { shown("bu/ac") && shown("Work notes") }
        assertFalse(shown("$"))
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithContentDescription("Menu").performClick()
        tap("Elevators")
        waitFor { shown("50.0 km one way") }
        // Distance shows, but the fuel cost per load does not.
        assertFalse(shown("fuel per load"))
    }

    @Test fun twoPhonesOnOneFarmConverge() {
        // The second phone joins as manager and writes one row into each synced table.
        val al = Phone(joinAs("manager"))
        runBlocking {
            local.bins().insert(Bin(name = "South", location = "Yard"))
            // The contract points at the second phone's id for North, which differs here because
            // South already took an id on this phone.
            val binId = al.db.bins().insert(Bin(name = "North", location = "Yard"))
            al.db.contracts().insert(Contract(binId = binId, contractor = "Co-op", bushels = 500.0))
            al.db.tickets().insert(Ticket(ticketNumber = "T1", netKg = 27_000.0))
            al.db.fields().insert(Field(name = "Home Quarter"))
            al.db.elevators().insert(Elevator(name = "Prairie Elevator"))
            al.db.rates().upsertRate(CommodityRate("Wheat", payPerBushel = 7.5))
            al.db.invoices().insert(Invoice(number = "1001", customer = "Co-op"))
        }
        al.sync()
        tap("Sync now")
        // The invoice is inserted last, so its arrival is the signal that the pull has finished.
        waitFor { runBlocking { local.invoices().list() }.isNotEmpty() }
        runBlocking {
            // The contract arrives on this phone's own id for the bin.
            assertEquals(local.bins().list().single { it.name == "North" }.id, local.contracts().list().single().binId)
            assertEquals("T1", local.tickets().list().single().ticketNumber)
            assertEquals("Home Quarter", local.fields().list().single().name)
            // The rate is keyed by commodity name and arrives with its pay per bushel intact.
            assertEquals(7.5, local.rates().listRates().single().payPerBushel, 0.0)
            local.elevators().update(local.elevators().list().single().copy(name = "Prairie Terminal"))
            local.fields().delete(local.fields().list().single())
        }
        // The minute loop sends the edit and the delete.
        val synced = Prefs.lastSynced(ctx)
        // Advancing the main looper 61 seconds lets the sync loop fire once without a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        waitFor { Prefs.lastSynced(ctx) > synced }
        al.sync()
        runBlocking {
            assertEquals("Prairie Terminal", al.db.elevators().list().single().name)
            assertTrue(al.db.fields().list().isEmpty())
        }
        // This in-memory database is not reset by FreshDb, so the test closes it.
        al.db.close()
    }
}
