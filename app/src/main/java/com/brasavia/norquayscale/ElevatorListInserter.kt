/*
 * Builds an elevator from the held JSON, sets the caller's id on it, and stores it through
 * insertAll as a one-item list.
 */
package com.brasavia.norquayscale

import org.json.JSONObject

class ElevatorListInserter(private val engine: SyncEngine, private val source: JSONObject) {
    suspend operator fun invoke(id: Long) {
        engine.db.elevators().insertAll(listOf(elevatorFrom(source).copy(id = id)))
    }
}
