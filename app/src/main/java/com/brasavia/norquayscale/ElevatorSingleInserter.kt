/*
 * Builds an elevator from the held JSON with its id forced to 0 and returns insert's Long result.
 */
package com.brasavia.norquayscale

import org.json.JSONObject

class ElevatorSingleInserter(private val engine: SyncEngine, private val source: JSONObject) {
    suspend operator fun invoke(): Long =
        engine.db.elevators().insert(elevatorFrom(source).copy(id = 0))
}
