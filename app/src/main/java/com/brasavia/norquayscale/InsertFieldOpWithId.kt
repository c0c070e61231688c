/*
 * Builds a field op from JSON with the caller's id and inserts it alone via insertAll.
 */
package com.brasavia.norquayscale

import org.json.JSONObject

private suspend fun SyncEngine.insertFieldOpWithId(p: JSONObject, id: Long) { db.fieldOps().insertAll(listOf(fieldOpFrom(p).copy(id = id))) }
