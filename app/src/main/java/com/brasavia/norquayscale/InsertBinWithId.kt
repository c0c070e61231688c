package com.brasavia.norquayscale

import org.json.JSONObject

/**
 * The bin is stored under the given id, not the id inside the payload.
 */
private suspend fun SyncEngine.insertBinWithId(p: JSONObject, id: Long) { db.bins().insertAll(listOf(Snapshots.bin(p.toString()).copy(id = id))) }
