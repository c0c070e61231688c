package com.brasavia.norquayscale

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AppVm(app: Application) : AndroidViewModel(app) {
    /**
     * Throws ClassCastException if the Application is not AppWeigh.
     */
    internal val dao = (app as AppWeigh).db.tickets()
    internal val binDao = (app as AppWeigh).db.bins()
    internal val contractDao = (app as AppWeigh).db.contracts()
    internal val transferDao = (app as AppWeigh).db.transfers()
    private val historyDao = (app as AppWeigh).db.history()

    /** Reverts one change, then marks the history entry as undone even if reverting failed. */
    fun undo(entry: HistoryEntry) { viewModelScope.launch {
        // Any exception from the revert is swallowed here, so the history update below still runs.
        runCatching {
            when (entry.changeType) {
                Change.ADDED -> when (entry.recordType) {
                    // Loads and bins are looked up first, so a row that is already gone is
                    // skipped; contracts and transfers are deleted through an object built from
                    // rowId alone.
                    Record.LOAD -> dao.byId(entry.rowId)?.let { dao.delete(it) }
                    Record.BIN -> binDao.byId(entry.rowId)?.let { binDao.delete(it) }
                    Record.CONTRACT -> contractDao.delete(Contract(entry.rowId))
                    Record.TRANSFER -> transferDao.delete(Transfer(entry.rowId))
                }
                Change.DELETED -> when (entry.recordType) {
                    Record.LOAD -> dao.insert(Snapshots.ticket(entry.snapshot))
                    Record.BIN -> binDao.insert(Snapshots.bin(entry.snapshot))
                    Record.CONTRACT -> contractDao.insert(Snapshots.contract(entry.snapshot))
                    Record.TRANSFER -> transferDao.insert(Snapshots.transfer(entry.snapshot))
                }
                // Undoing an edit writes the snapshot back, so the snapshot must hold the state
                // from before the edit.
                Change.EDITED -> when (entry.recordType) {
                    Record.LOAD -> dao.update(Snapshots.ticket(entry.snapshot))
                    Record.BIN -> binDao.update(Snapshots.bin(entry.snapshot))
                    Record.CONTRACT -> contractDao.update(Snapshots.contract(entry.snapshot))
                    Record.TRANSFER -> transferDao.update(Snapshots.transfer(entry.snapshot))
                }
            }
        }
        historyDao.update(entry.copy(undone = true))
    } }

    /** Removes the whole audit trail. */
    fun clearHistory() { viewModelScope.launch { historyDao.clear() } }

    private val _backup = MutableStateFlow<String?>(null)
    val backupState: StateFlow<String?> = _backup.asStateFlow()
    fun clearBackupState() { _backup.value = null }

    companion object
}
