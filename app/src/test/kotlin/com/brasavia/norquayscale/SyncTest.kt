/*
 * Applies SyncChange records to in-memory Room databases a and b through SyncEngine and checks how
 * conflicts resolve. A later timestamp wins, a delete leaves a tombstone, and bins with the same
 * name from the two databases merge. Each test gets fresh databases, which are closed after it.
 */
package com.brasavia.norquayscale

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules SyncEngine rests on, between two phones' databases. */
@RunWith(AndroidJUnit4::class)
class SyncTest {
    private val a = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext<Context>(), AppDb::class.java).build()
    private val b = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext<Context>(), AppDb::class.java).build()

    @After fun close() {
        a.close()
        b.close()
    }

    private fun bin(name: String, at: Long, deleted: Boolean = false) =
        SyncChange("bin", "u:1", at, deleted, JSONObject(Snapshots.of(Bin(name = name))))

    @Test fun theLastWriterWins() = runBlocking {
        val engine = SyncEngine(a)
        engine.apply(bin("North", 200))
        // Timestamp 100 is older than 200, so this change is ignored.
        engine.apply(bin("Old", 100))
        assertEquals("North", a.bins().list().single().name)
        engine.apply(bin("South", 300))
        assertEquals("South", a.bins().list().single().name)
    }

    @Test fun aDeleteLeavesATombstoneThatAStaleCreateLoses() = runBlocking {
        val engine = SyncEngine(a)
        engine.apply(bin("North", 100))
        engine.apply(bin("", 200, deleted = true))
        // The create at 150 is older than the delete at 200, so it loses.
        engine.apply(bin("North", 150))
        assertTrue(a.bins().list().isEmpty())
        // Changes applied from another database are not reported back as local changes.
        assertTrue(engine.localChanges().isEmpty())
    }

    @Test fun sameNamedBinsMergeAndAContractOnADeletedBinIsDropped() = runBlocking {
        a.bins().insert(Bin(name = "North", location = "Yard"))
        // The name and location differ from a's bin only by case and a leading space, yet they are
        // merged into a's bin.
        val bId = b.bins().insert(Bin(name = " north", location = "yard"))
        b.contracts().insert(Contract(binId = bId, contractor = "Co-op"))
        val fromB = SyncEngine(b).localChanges()
        SyncEngine(a).localChanges()
        fromB.forEach { SyncEngine(a).apply(it) }
        assertEquals(1, a.bins().list().size)
        // The contract's bin id is remapped to a's merged bin.
        assertEquals(a.bins().list().single().id, a.contracts().list().single().binId)

        // A contract whose bin is gone here would break the bins foreign key: it is skipped.
        a.bins().delete(a.bins().list().single())
        SyncEngine(a).localChanges()
        // fromB.last() is taken to be the contract change. A timestamp one millisecond past now
        // makes it newer than anything stored.
        val edit = fromB.last().copy(updatedAt = System.currentTimeMillis() + 1)
        SyncEngine(a).apply(edit)
        assertTrue(a.contracts().list().isEmpty())
    }
}
