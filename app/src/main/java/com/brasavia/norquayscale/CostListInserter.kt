/*
 * Builds a cost from the held JSON, sets the caller's id on it, and stores it through insertCosts
 * as a one-item list.
 */
package com.brasavia.norquayscale

import org.json.JSONObject

class CostListInserter(private val engine: SyncEngine, private val source: JSONObject) {
    suspend operator fun invoke(id: Long) {
        engine.db.rates().insertCosts(listOf(costFrom(source).copy(id = id)))
    }
}
