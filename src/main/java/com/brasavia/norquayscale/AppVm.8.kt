package com.brasavia.norquayscale

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class AppVm(application: Application) : AndroidViewModel(application) {

    private val db = Db.get(application)
    private val dao = db.ticketDao()
    private val binDao = db.binDao()
    private val contractDao = db.contractDao()
    private val rateDao = db.rateDao()
    private val transferDao = db.transferDao()
    private val fieldDao = db.fieldDao()
    private val fieldOpDao = db.fieldOpDao()
    val invoiceDao = db.invoiceDao()

    val tickets = dao.observeAll()
    val openTicket = dao.observeOpen()
    val yardCount = dao.observeYardCount()
    val today = dao.observeToday()
    val bins = binDao.observeAll()
    val contracts = contractDao.observeAll()
    val rates = rateDao.observeAllRates()
    val transfers = transferDao.observeAll()
    val fields = fieldDao.observeAll()
    val fieldOps = fieldOpDao.observeAll()
    val invoices = invoiceDao.observeAll()

    /** Serializes writes that rebuild the yard, such as a restore, so they cannot interleave. */
    private val yardWrites = Mutex()

    val devices = BluetoothScale.find(application)
    val scale = BluetoothScale()
    val weight = scale.weightKg
    val link = scale.state
    val linkError = scale.error
    /** The last scale reading, whatever its stability; [weight] only ever holds a stable one. */
    val liveWeight = scale.displayWeightKg
    /** The weighing in progress, if any. */
    val weighingTicketId = scale.ticketId
    /** When the current live reading arrived. */
    val liveAtMs = scale.liveAtMs

    /**
     * Covers seven local days ending today: from the start of six days ago up to the start of
     * tomorrow. Both bounds are fixed when this model is created.
     */
    val triage = dao.dailyTotals(
        Clock.localDayStart(LocalDate.now().minusDays(6)),
        Clock.localDayStart(LocalDate.now().plusDays(1))
    )

    private val _selected = MutableStateFlow<String?>(null)
    val selected = _selected

    suspend fun ticket(id: String): Ticket? = dao.ticket(id)
    suspend fun binByNumber(binNumber: String): Bin? = binDao.byNumber(binNumber)
    suspend fun yardBins(): List<Bin> = binDao.inYard()

    /** Undoes a recorded change; returns false if it could not finish. */
    fun interface Reversal {
        suspend fun reverse(): Boolean
    }


    /**
     * Restore status text; null until the first restore starts.
     */
    private val _backup = MutableStateFlow<String?>(null)
    val backup = _backup

    /** Replaces every table with the contents of the backup at [uri]. */
    fun restore(uri: Uri) {
        viewModelScope.launch {
            _backup.value = "Restoring\u2026"
            // Set before the restore runs, so it stays set even when the restore fails.
            Prefs.setYardSeeded(getApplication<Application>(), true)
            runCatching {
                // Holding the lock across the read and every clear and insert keeps another yard
                // rebuild from slipping between these steps.
                yardWrites.withLock {
                    val data = withContext(Dispatchers.IO) { Backup.read(getApplication<Application>(), uri) }
                    // Runs before any clear, so an empty backup fails through runCatching and
                    // leaves every table as it was.
                    require(!data.isEmpty()) { "That backup has nothing in it" }
                    // Each table is emptied before its rows go in, so a restore replaces the yard
                    // rather than merging into it.
                    dao.clear()
                    binDao.clear()
                    contractDao.clear()
                    transferDao.clear()
                    rateDao.clearRates()
                    rateDao.clearCosts()
                    dao.insertAll(data.tickets)
                    binDao.insertAll(data.bins)
                    contractDao.insertAll(data.contracts)
                    transferDao.insertAll(data.transfers)
                    rateDao.insertRates(data.rates)
                    rateDao.insertCosts(data.costs)
                    fieldDao.clear()
                    fieldDao.insertAll(data.fields)
                    fieldOpDao.clear()
                    fieldOpDao.insertAll(data.fieldOps)
                    invoiceDao.clear()
                    invoiceDao.insertAll(data.invoices)
                    // Returned so the success branch can report the restored summary.
                    data
                }
            }.onSuccess { data ->
                record(Record.BIN, Change.EDITED, "Restored a backup \u2014 ${data.summary}", 0L)
                _backup.value = "Restored ${data.summary}"
            }.onFailure { e ->
                _backup.value = "Restore failed: ${e.message}"
            }
        }
    }

}
