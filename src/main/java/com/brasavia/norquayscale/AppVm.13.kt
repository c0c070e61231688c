package com.brasavia.norquayscale

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class AppVm(app: Application) : AndroidViewModel(app) {

    private val dao = FarmDatabase.get(app).ticketDao()
    private val binDao = FarmDatabase.get(app).binDao()
    private val contractDao = FarmDatabase.get(app).contractDao()
    private val transferDao = FarmDatabase.get(app).transferDao()

    /** Removes a bin along with the contracts and transfers filed under it. */
    fun deleteBin(bin: Bin) {
        viewModelScope.launch {
            // Contracts and transfers are removed before the bin itself, so none are left filed
            // under a bin that no longer exists.
            contractDao.deleteForBin(bin.id)
            transferDao.deleteForBin(bin.id)
            binDao.delete(bin)
            val name = bin.name.ifBlank { "a bin" }
            // The snapshot comes from the passed-in object, which is still in memory after its row
            // is gone.
            record(Record.BIN, Change.DELETED, "Deleted $name", bin.id, snapshot = Snapshots.of(bin))
        }
    }

    /** Opens a new transfer against a bin and records it. */
    fun addTransfer(binId: Long, destination: String = "") {
        viewModelScope.launch {
            val newId = transferDao.insert(Transfer(binId = binId, destination = destination))
            record(Record.TRANSFER, Change.ADDED, "Started a transfer to ${destination.ifBlank { "farm use" }}", newId)
        }
    }

    /**
     * Edits are saved without writing a record, unlike adds and deletes.
     */
    fun saveTransfer(transfer: Transfer) {
        viewModelScope.launch { transferDao.update(transfer) }
    }

    /** Removes a single transfer. */
    fun deleteTransfer(transfer: Transfer) {
        viewModelScope.launch {
            transferDao.delete(transfer)
            // "%,.0f" rounds to whole bushels with grouping, so 12345.6 shows as "12,346" in an
            // English locale.
            record(Record.TRANSFER, Change.DELETED, "Removed ${"%,.0f".format(transfer.bushels)} bu to ${transfer.destination.ifBlank { "farm use" }}", transfer.id, snapshot = Snapshots.of(transfer))
        }
    }

    /** Opens a new, blank contract against a bin and records it. */
    fun addContract(binId: Long) {
        viewModelScope.launch {
            val newId = contractDao.insert(Contract(binId = binId))
            record(Record.CONTRACT, Change.ADDED, "Started a contract", newId)
        }
    }

    fun saveContract(contract: Contract) {
        viewModelScope.launch { contractDao.update(contract) }
    }

    /** Removes a contract and records the deletion. */
    fun deleteContract(contract: Contract) {
        viewModelScope.launch {
            contractDao.delete(contract)
            // A blank contractor reads as "Removed a contract for …".
            val who = contract.contractor.ifBlank { "a" }
            record(Record.CONTRACT, Change.DELETED, "Removed ${who} contract for ${"%,.0f".format(contract.bushels)} bu", contract.id, snapshot = Snapshots.of(contract))
        }
    }

    /** Marks the yard as seeded. */
    fun seedYardIfNeeded() {
        viewModelScope.launch { Prefs.setYardSeeded(getApplication(), true) }
    }
}
