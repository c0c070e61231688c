/*
 * Rebuilds a ticket from the JSON text, zeroes its id, inserts it, and returns the insert's Long.
 */
package com.brasavia.norquayscale

import org.json.JSONObject

private suspend fun SyncEngine.insertTicketAsNew(p: JSONObject): Long {
    return db.tickets().insert(Snapshots.ticket(p.toString()).copy(id = 0)) }
