/*
 * Builds a cost from the held JSON with its id forced to 0 and returns insertCost's Long result.
 */
package com.brasavia.norquayscale

import org.json.JSONObject

class CostSingleInserter(private val engine: SyncEngine, private val source: JSONObject) {
    suspend operator fun invoke(): Long =
        engine.db.rates().insertCost(costFrom(source).copy(id = 0))
}
