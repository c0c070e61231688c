package com.brasavia.norquayscale

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppVm(app: Application) : AndroidViewModel(app) {

    companion object

    private val _sync = MutableStateFlow(SyncUi.from(app, false))
    // ── Farm actions ──

    fun createFarm(name: String, deviceName: String, onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            val app = getApplication<Application>()
            // busy stays set until SyncUi is rebuilt from Prefs below, which also clears it on
            // both success and failure.
            _sync.value = _sync.value.copy(busy = true, error = null)
            val result = runCatching {
                val session = SyncApi.createFarm(app, name.trim(), deviceName.trim())
                Prefs.saveFarm(app, session)
            }
            val ok = result.isSuccess
            _sync.value = SyncUi.from(app, false, error = if (ok) null else "Couldn't reach the sync server")
            if (ok) runSync(quiet = true)
            onDone(ok)
        }
    }

    fun joinFarm(code: String, name: String, onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            val app = getApplication<Application>()
            _sync.value = _sync.value.copy(busy = true, error = null)
            val result = runCatching {
                // The code is trimmed and uppercased before sending, so a code typed with spaces
                // or in lower case still goes out in one form.
                val session = SyncApi.joinFarm(app, code.trim().uppercase(), name.trim())
                Prefs.saveFarm(app, session)
                session
            }
            val ok = result.isSuccess
            // Apply the joined farm's subscription state before the first sync.
            result.getOrNull()?.let { s ->
                Entitlements.setFarmSubscribed(app, s.subscribed)
                Billing.refreshLocal(app)
            }
            _sync.value = SyncUi.from(
                app, false,
                error = if (ok) null else result.exceptionOrNull()?.message ?: "Couldn't join that farm",
            )
            if (ok) runSync(quiet = true)
            onDone(ok)
        }
    }

    fun leaveFarm() {
        viewModelScope.launch {
            val app = getApplication<Application>()
            // Local farm data is cleared on the IO dispatcher before the farm is removed from
            // Prefs.
            withContext(Dispatchers.IO) { clearLocalFarm(app) }
            Prefs.leaveFarm(app)
            // Leaving drops the farm subscription, and Billing is refreshed to follow it.
            Entitlements.setFarmSubscribed(app, false)
            Billing.refreshLocal(app)
            refreshSyncUi()
        }
    }

    fun syncNow() {
        viewModelScope.launch { runSync(quiet = false) }
    }

    // ── Crew / roles ──
    private val _members = MutableStateFlow<List<Member>>(emptyList())
    val members: StateFlow<List<Member>> = _members.asStateFlow()

    fun loadMembers() {
        viewModelScope.launch {
            val app = getApplication<Application>()
            val token = Prefs.farmToken(app)
            // With no token or no crew rights the list is emptied; a failed fetch keeps the
            // previous list.
            if (token.isBlank() || !Roles.canManageCrew(Prefs.farmRole(app))) { _members.value = emptyList(); return@launch }
            runCatching { SyncApi.members(app, token) }.onSuccess { _members.value = it }
        }
    }

    fun setMemberRole(id: String, role: String) {
        viewModelScope.launch {
            val app = getApplication<Application>()
            // A failed role change is ignored; reloading shows the roles as they now stand either
            // way.
            runCatching { SyncApi.setMemberRole(app, Prefs.farmToken(app), id, role) }
            loadMembers()
        }
    }

}
