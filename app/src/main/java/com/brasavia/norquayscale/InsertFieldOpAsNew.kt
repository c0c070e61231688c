/*
 * Builds a field op from JSON, zeroes its id, inserts it, and returns the insert's Long.
 */
package com.brasavia.norquayscale

import org.json.JSONObject

private suspend fun SyncEngine.insertFieldOpAsNew(p: JSONObject): Long {
    return db.fieldOps().insert(fieldOpFrom(p).copy(id = 0)) }
