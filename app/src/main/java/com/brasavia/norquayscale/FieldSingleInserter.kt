/*
 * Builds a field from the held JSON with its id forced to 0 and returns insert's Long result.
 */
package com.brasavia.norquayscale

import org.json.JSONObject

class FieldSingleInserter(private val engine: SyncEngine, private val source: JSONObject) {
    suspend operator fun invoke(): Long =
        engine.db.fields().insert(fieldFrom(source).copy(id = 0))
}
