package com.brasavia.norquayscale

import androidx.room.Entity

/** Last-reconciled state of every record on this device, keyed by (kind, localKey). */
@Entity(tableName = "sync_state", primaryKeys = ["kind", "localKey"])
data class SyncState(
    val kind: String = "",
    val localKey: String = "",   // logical row identity
    val uid: String = "",
    val updatedAt: Long = 0L,
    val deleted: Boolean = false,
    val fingerprint: String = "",
)
