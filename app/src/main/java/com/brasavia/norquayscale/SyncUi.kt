/*
 * Builds the farm-sharing UI state from stored preferences and derives what the current role may
 * see or manage.
 */
package com.brasavia.norquayscale

import android.content.Context

/** Farm-sharing state shown in the UI. */
data class SyncUi(
    val joined: Boolean = false,
    val farmName: String = "",
    val role: String = "owner",
    val codes: Map<String, String> = emptyMap(),
    val lastSynced: Long = 0L,
    val busy: Boolean = false,
    val error: String? = null,
) {
    /**
     * Before joining a farm, money is always shown; once joined, the role decides.
     */
    val canSeeMoney: Boolean get() = !joined || Roles.canSeeMoney(role)
    val isOwner: Boolean get() = Roles.canManageCrew(role)

    companion object {
        // Reads each stored field at call time, while busy and error come only from the caller.
        fun from(context: Context, busy: Boolean = false, error: String? = null) = SyncUi(
            joined = Prefs.isJoined(context),
            farmName = Prefs.farmName(context),
            role = Prefs.farmRole(context),
            codes = Prefs.inviteCodes(context),
            lastSynced = Prefs.lastSynced(context),
            busy = busy,
            error = error,
        )
    }
}
