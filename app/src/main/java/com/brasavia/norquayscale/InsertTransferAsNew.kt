/*
 * Rebuilds a transfer from the JSON text, zeroes its id, inserts it, and returns the insert's
 * Long.
 */
package com.brasavia.norquayscale

import org.json.JSONObject

private suspend fun SyncEngine.insertTransferAsNew(p: JSONObject): Long {
    return db.transfers().insert(Snapshots.transfer(p.toString()).copy(id = 0)) }
