/*
 * Stores the held JSON as one transfer carrying the caller's id, passing its text form to
 * Snapshots.transfer and wrapping the result in a one-item list for insertAll.
 */
package com.brasavia.norquayscale

import org.json.JSONObject

class TransferListInserter(private val engine: SyncEngine, private val source: JSONObject) {
    suspend operator fun invoke(id: Long) {
        engine.db.transfers().insertAll(
            listOf(Snapshots.transfer(source.toString()).copy(id = id))
        )
    }
}
