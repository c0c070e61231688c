package com.brasavia.norquayscale

import org.json.JSONObject

/**
 * Stores the ticket under the given id, not the payload's id, as a one-item list.
 */
private suspend fun SyncEngine.insertTicketWithId(p: JSONObject, id: Long) { db.tickets().insertAll(listOf(Snapshots.ticket(p.toString()).copy(id = id))) }
