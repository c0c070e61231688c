/*
 * Builds a field from the held JSON, sets the caller's id on it, and stores it through insertAll
 * as a one-item list.
 */
package com.brasavia.norquayscale

import org.json.JSONObject

class FieldListInserter(private val engine: SyncEngine, private val source: JSONObject) {
    suspend operator fun invoke(id: Long) {
        engine.db.fields().insertAll(listOf(fieldFrom(source).copy(id = id)))
    }
}
