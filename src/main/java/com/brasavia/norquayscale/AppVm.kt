package com.brasavia.norquayscale

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

// View model that wires the DAOs, the sync engine and the UI state flows together.
class AppVm(app: Application) : AndroidViewModel(app) {
    val dao = AppDb.get(app).tickets()
    val binDao = AppDb.get(app).bins()
    val contractDao = AppDb.get(app).contracts()
    val rateDao = AppDb.get(app).rates()
    val transferDao = AppDb.get(app).transfers()
    private val historyDao = AppDb.get(app).history()
    private val elevatorDao = AppDb.get(app).elevators()

    /** All elevators. */
    val elevators = elevatorDao.all().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /** Saved fields. */
    val fieldDao = AppDb.get(app).fields()
    /** Field operations log. */
    val fieldOpDao = AppDb.get(app).fieldOps()

    /** Invoices. */
    val invoiceDao = AppDb.get(app).invoices()
    /**
     * WhileSubscribed(5000) keeps the query running for five seconds after the last collector
     * leaves. A quick screen rotation therefore reuses it instead of restarting it.
     */
    val invoices = invoiceDao.all().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val syncEngine = SyncEngine(AppDb.get(app))
    /** Observable sync status for the UI. */
    private val _sync = MutableStateFlow(SyncUi.from(app))
    val sync = _sync.asStateFlow()

    private fun refreshSyncUi() {
        // Only the derived fields are recomputed from the app; busy and error are copied from the
        // current value, so a refresh never clears an error or an in-progress flag.
        _sync.value = SyncUi.from(getApplication(), busy = _sync.value.busy, error = _sync.value.error)
    }
    /**
     * Quiet background sync about once a minute; skipped while Prefs reports
     * that the app has not joined.
     */
    init {
        CropColors.load(app)
        viewModelScope.launch {
            while (true) {
                // The joined check runs on every pass, so joining later starts syncing without
                // rebuilding the view model.
                if (Prefs.isJoined(getApplication())) runSync(quiet = true)
                // The delay comes after the sync, so the minute is counted from the end of each
                // run. The loop ends when viewModelScope is cancelled, because delay is
                // cancellable.
                delay(60_000)
            }
        }
    }

    private val _members = MutableStateFlow<List<Member>>(emptyList())
    private val members = _members.asStateFlow()

    private val fields = fieldDao.all().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    private val fieldOps = fieldOpDao.all().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Mapbox token from Prefs. */
    private val mapboxToken: StateFlow<String?> = kotlinx.coroutines.flow.MutableStateFlow(com.brasavia.norquayscale.Prefs.mapboxToken(app))

    private val _weather = MutableStateFlow(Weather())
    val weather = _weather.asStateFlow()
    private var weatherFetchedAt = 0L
    /** Status of the field import, or null. */
    private val _fieldImport = MutableStateFlow<String?>(null)
    val fieldImportState = _fieldImport.asStateFlow()
    /**
     * Fuel settings are read once here. fuelSheet also recomputes whenever the elevator list
     * changes.
     */
    private val _fuelSettings = MutableStateFlow(readFuelSettings())
    val fuelSheet = combine(elevators, _fuelSettings, { elev, s ->
        FuelMath.sheet(s, elev)
    }).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), FuelSheet())

    /** Recent history entries. */
    val history = historyDao.recent().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /** Serializes yard writes. */
    private val yardWrites = Mutex()

    private val _backup = MutableStateFlow<String?>(null)
    val backupState = _backup.asStateFlow()

    // --- Per-field accounting ---------------------------------------------
    // allTickets/rateSheet are shared once (WhileSubscribed) and fieldHarvests
    // is one cached pass per change.
    private val allTickets = dao.all().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * Combine waits until both rates and costs have emitted once. Until then, consumers see an
     * empty RateSheet().
     */
    private val rateSheet = combine(rateDao.rates(), rateDao.costs(),
        { r, c -> RateSheet(r, c) })
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), RateSheet())

    /** Harvest totals per field, from fields, tickets, field ops and rates. */
    private val fieldHarvests = combine(fields, allTickets, fieldOps, rateSheet,
        { f, t, o, r -> FieldAccounting.harvests(f, t, o, r) })
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Hauled commodities that have a rate or cost entry. */
    val pricedCommodities = combine(allTickets, rateDao.rates(), rateDao.costs(),
        { tt, r, c ->
            val known = (r.map { it.commodity } + c.mapNotNull { it.commodity }).map { it.lowercase() }.toSet()
            // One entry per ticket, so a commodity hauled on several tickets appears several
            // times. The match ignores case and drops blank commodities. Cost entries without a
            // commodity are skipped.
            tt.map { it.commodity }.filter { it.isNotBlank() && it.lowercase() in known }
        }).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // --- Bins + contracts (on-farm inventory) ------------------------------
    val bins = binDao.all().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    private val contracts = contractDao.all().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    private val transfers = transferDao.all().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /** Level per bin from tickets, contracts, rates and transfers. */
    val binLevels = combine(bins, allTickets, contracts, rateSheet, transfers,
        { b, t, c, r, tr -> BinMath.binLevels(b, t, c, r, tr) })
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _sortBy = MutableStateFlow(SortBy.NEWEST)
    val sortBy = _sortBy.asStateFlow()

    /**
     * Both flags are read from Prefs once, at construction. Later Prefs changes only show here if
     * these flows are set.
     */
    private val flagMissing = MutableStateFlow(Prefs.flagMissingTickets(app))
    private val flagUnallocated = MutableStateFlow(Prefs.flagUnallocated(app))

    /** Loads not yet allocated; empty while the flag is off. */
    val unallocatedLoads = combine(allTickets, flagUnallocated,
        { t, on -> if (on) TicketMath.unallocated(t) else emptyList() })
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val openContracts = binLevels.map { levels -> BinMath.openContracts(levels) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Missing ticket numbers; empty while the flag is off. */
    val missingTickets = combine(allTickets, flagMissing,
        { t, on -> if (on) TicketMath.missingNumbers(t) else emptyList() })
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Starts as a single empty-named yard until bins load. After that it is the distinct yard
     * values in the order bins are listed.
     */
    val yards = bins.map { b -> b.map { it.yard }.distinct() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), listOf(""))

    /**
     * Null means no yard is selected, and visibleBinLevels then shows every bin.
     */
    private val _yard = MutableStateFlow<String?>(null)
    val yard = _yard.asStateFlow()

    /** Bin levels in the selected yard, or all when none is selected. */
    val visibleBinLevels = combine(binLevels, _yard,
        { levels, y -> if (y == null) levels else levels.filter { it.bin.yard == y } })
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _groupBy = MutableStateFlow(GroupBy.COMMODITY)
    val groupBy = _groupBy.asStateFlow()

    private val _filter = MutableStateFlow<String?>(null)
    val filter = _filter.asStateFlow()

    private val _scan = MutableStateFlow(ScanState())
    val scan = _scan.asStateFlow()

    /**
     * Recomputed on any change to tickets, grouping, filter or sort order.
     */
    val visibleTickets = combine(allTickets, _groupBy, _filter, _sortBy,
        { t, g, f, s -> TicketMath.visible(t, g, f, s) })
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _upsell = MutableStateFlow<String?>(null)
    val upsell = _upsell.asStateFlow()

    /**
     * DEFAULT_YARD has nineteen slots in rows of 4, 5, 4, 3 and 3, with y going from 0.09 at the
     * top row to 0.9 at the bottom.
     */
    companion object {
        /** Default yard layout as fractional (x, y) pairs. */
        private val DEFAULT_YARD = listOf(
            0.18f to 0.09f, 0.39f to 0.09f, 0.6f to 0.09f, 0.81f to 0.09f,
            0.08f to 0.28f, 0.29f to 0.28f, 0.5f to 0.28f, 0.71f to 0.28f, 0.92f to 0.28f,
            0.18f to 0.47f, 0.39f to 0.47f, 0.6f to 0.47f, 0.81f to 0.47f,
            0.29f to 0.65f, 0.5f to 0.65f, 0.71f to 0.65f,
            0.22f to 0.9f, 0.5f to 0.9f, 0.78f to 0.9f,
        )
    }
}
