/*
 * Parses the held JSON's text into a contract, forces its id to 0, inserts it, and returns the
 * Long that insert gives back.
 */
package com.brasavia.norquayscale

import org.json.JSONObject

class ContractSingleInserter(private val engine: SyncEngine, private val source: JSONObject) {
    suspend operator fun invoke(): Long =
        engine.db.contracts().insert(Snapshots.contract(source.toString()).copy(id = 0))
}
