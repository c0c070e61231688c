/*
 * Carries one changed record with its update time, deletion flag and JSON payload.
 */
package com.brasavia.norquayscale

import org.json.JSONObject

data class SyncChange(
    val kind: String,
    val uid: String,
    val updatedAt: Long,
    val deleted: Boolean,
    val payload: JSONObject
)
