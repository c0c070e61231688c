/*
 * Clears the sync state stored in the app database. Because run is a suspend function, it must be
 * called from a coroutine.
 */
package com.brasavia.norquayscale

import android.app.Application

class SyncStateReset(private val context: Application) {
    suspend fun run() {
        AppDb.get(context).syncState().clear()
    }
}
