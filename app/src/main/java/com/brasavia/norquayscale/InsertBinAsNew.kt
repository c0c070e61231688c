/*
 * Rebuilds a bin from the JSON text, zeroes its id, inserts it, and returns the insert's Long.
 */
package com.brasavia.norquayscale

import org.json.JSONObject

private suspend fun SyncEngine.insertBinAsNew(p: JSONObject): Long {
    return db.bins().insert(Snapshots.bin(p.toString()).copy(id = 0)) }
