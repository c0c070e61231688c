package com.brasavia.norquayscale

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Collects local changes, sends them to the farm via SyncApi.sync, and
 * applies the server's changes to the local database. Returns the counts of
 * pushed and pulled changes with the time of the sync.
 */
suspend fun SyncEngine.runOnce(context: Context): SyncResult = withContext(Dispatchers.IO) {
    val token = Prefs.farmToken(context)
    // A blank farm token stops the run here, before any local changes are collected or sent.
    require(token.isNotBlank()) { "Not joined to a farm yet" }

    val local = localChanges()
    val since = Prefs.syncCursor(context)
    val (newCursor, remote) = SyncApi.sync(context, token, since, local)

    remote.forEach { apply(it) }
    // The cursor moves forward only after every remote change has been applied, so if apply
    // throws, the next run asks again from the old cursor.
    Prefs.setSyncCursor(context, newCursor)
    Prefs.setLastSynced(context, System.currentTimeMillis())
    SyncResult(pushed = local.size, pulled = remote.size, at = System.currentTimeMillis())
}
