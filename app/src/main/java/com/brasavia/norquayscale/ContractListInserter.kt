/*
 * Stores the held JSON as one contract carrying the caller's id, passing its text form to
 * Snapshots.contract and wrapping the result in a one-item list for insertAll.
 */
package com.brasavia.norquayscale

import org.json.JSONObject

class ContractListInserter(private val engine: SyncEngine, private val source: JSONObject) {
    suspend operator fun invoke(id: Long) {
        engine.db.contracts().insertAll(
            listOf(Snapshots.contract(source.toString()).copy(id = id))
        )
    }
}
