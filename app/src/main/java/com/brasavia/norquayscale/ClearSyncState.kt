package com.brasavia.norquayscale

import android.app.Application

// Clears the stored sync state.
internal suspend fun clearSyncState(context: Application) {
	// Looks up the database through AppDb.get on each call.
	AppDb.get(context).syncState().clear()
}
