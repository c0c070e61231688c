package com.brasavia.norquayscale

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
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
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// View model that wires the DAOs, the sync engine and the UI state flows together.
class AppVm(app: Application) : AndroidViewModel(app) {
    val ticketDao = AppDb.get(app).tickets()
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
    // ── Crew / roles ──
    private val _members = MutableStateFlow<List<Member>>(emptyList())
    val members: StateFlow<List<Member>> = _members.asStateFlow()

    /**
     * Holds an empty list until the first database emission. Kept from the start, as the load
     * editor offers its names without collecting it.
     */
    val fields: StateFlow<List<Field>> = fieldDao.all()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val fieldOps: StateFlow<List<FieldOp>> = fieldOpDao.all()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * Read once at construction. Only refreshMapboxToken changes it, by casting back to the
     * mutable type it was built as.
     */
    val mapboxToken: StateFlow<String> = MutableStateFlow(Prefs.mapboxToken(app))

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
        FuelSheetUpdate().withElevators(elev, s)
    }).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), FuelSheet())

    /** Recent history entries. */
    val history = historyDao.recent().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /** Serializes yard writes. */
    private val yardWrites = Mutex()

    private val _backup = MutableStateFlow<String?>(null)
    val backupState = _backup.asStateFlow()

    // --- Per-field accounting ---------------------------------------------
    // allTickets is kept from the start, as addByHand and the suggestions read its value;
    // rateSheet is shared once (WhileSubscribed) and fieldHarvests is one cached pass per change.
    val allTickets: StateFlow<List<Ticket>> = ticketDao.all().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Combine waits until both rates and costs have emitted once. Until then, consumers see an
     * empty RateSheet().
     */
    val rateSheet: StateFlow<RateSheet> = combine(rateDao.rates(), rateDao.costs(),
        { r, c -> RateSheet.from(r, c) })
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), RateSheet())

    /** Harvest totals per field, from fields, tickets, field ops and rates. */
    val fieldHarvests: StateFlow<List<FieldHarvest>> = combine(fields, allTickets, fieldOps, rateSheet,
        { f, t, o, r -> FieldHarvestsBuilder().build(f, t, o, r) })
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Every commodity named on a load, a rate or a cost line, once each, sorted. */
    val pricedCommodities = combine(allTickets, rateDao.rates(), rateDao.costs(),
        { tt, r, c -> pricedCommodities(tt, r, c) }).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // --- Bins + contracts (on-farm inventory) ------------------------------
    val bins = binDao.all().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val contracts: StateFlow<List<Contract>> = contractDao.all().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val transfers: StateFlow<List<Transfer>> = transferDao.all().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /** Level per bin from tickets, contracts, rates and transfers. */
    val binLevels = combine(bins, allTickets, contracts, rateSheet, transfers,
        { b, t, c, r, tr -> BinLevelsBuilder().build(b, t, c, r, tr) })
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
        { t, on -> unallocatedLoads(t, on) })
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val openContracts = ContractPairsFlow(binLevels)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Missing ticket numbers; empty while the flag is off. */
    val missingTickets = combine(allTickets, flagMissing,
        { t, on -> MissingTicketsSelector().select(t, on) })
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Starts as a single empty-named yard until bins load. After that it is the distinct trimmed
     * yard values, sorted by YardNamesFlow.
     */
    val yards = YardNamesFlow(bins)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), listOf(""))

    /**
     * Null means no yard is selected, and visibleBinLevels then shows every bin.
     */
    private val _yard = MutableStateFlow<String?>(null)
    val yard = _yard.asStateFlow()

    /** Bin levels in the selected yard, or all when none is selected. */
    val visibleBinLevels = combine(binLevels, _yard,
        { levels, y -> visibleBinLevels(levels, y) })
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
        { t, g, f, s -> visibleTickets(t, g, f, s) })
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _upsell = MutableStateFlow<String?>(null)
    val upsell = _upsell.asStateFlow()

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

    /** Remove a crew member on the server, then reload the list. */
    fun removeMember(id: String) {
        viewModelScope.launch {
            val ctx = getApplication<Application>()
            // A failed removal is swallowed, and the list still reloads to show what the server
            // holds.
            runCatching { SyncApi.removeMember(ctx, Prefs.farmToken(ctx), id) }
            loadMembers()
        }
    }

    private suspend fun runSync(quiet: Boolean) {
        val ctx = getApplication<Application>()
        if (!Prefs.isJoined(ctx)) return
        if (!quiet) {
            // A quiet sync leaves the visible state alone until it finishes.
            _sync.value = _sync.value.copy(busy = true, error = null)
        }

        runCatching { syncEngine.runOnce(ctx) }.fold(
            onSuccess = {
                // Reconcile the subscription (owner reports, crew pulls). Best-effort; never blocks sync.
                reconcileSubscription(ctx)
                _sync.value = SyncUi.from(
                    ctx,
                    busy = false,
                    error = null,
                )
            },
            onFailure = { error ->
                // 401 from the server means THIS phone's farm token has been revoked.
                // Auto-clear the local farm so it stops looping on a dead credential
                // and returns to local-only mode.
                val revoked = error.message?.contains("401") == true
                if (revoked) {
                    // Local farm data is cleared on the IO dispatcher, and only after that are the
                    // farm membership and subscription dropped.
                    withContext(Dispatchers.IO) {
                        MembershipRemoval.clearFarmLocalData(ctx)
                    }
                    Prefs.leaveFarm(ctx)
                    // The farm subscription is turned off before Billing refreshes, so the refresh
                    // sees the phone as local-only.
                    Entitlements.setFarmSubscribed(ctx, false)
                    Billing.refreshLocal(ctx)
                    _members.value = emptyList()
                    _sync.value = SyncUi.from(
                        ctx,
                        busy = false,
                        error = "This phone was removed from the farm.",
                    )
                } else {
                    // A sync failure other than 401 still reconciles the subscription.
                    reconcileSubscription(ctx)
                    _sync.value = SyncUi.from(
                        ctx,
                        busy = false,
                        // Quiet syncs report no error.
                        error = if (quiet) null else (error.message ?: "Sync failed"),
                    )
                }
            },
        )
    }

    /**
     * Keep the farm subscription in agreement between this phone and the server.
     *
     * Owner (or any manage-role): report my own subscription to the server.
     *
     * Crew: pull the farm's status and store it as the farm subscription.
     * Best-effort — a failed call leaves the cached entitlements untouched.
     */
    private suspend fun reconcileSubscription(ctx: Context) {
        val token = Prefs.farmToken(ctx)
        // A blank token means no farm, so there is no server call and no change to entitlements.
        if (token.isBlank()) return
        runCatching {
            // The role decides the direction: manage roles push their own subscription, while
            // everyone else pulls the farm's status.
            if (Roles.canManageCrew(Prefs.farmRole(ctx))) {
                SyncApi.reportSubscription(ctx, token, Entitlements.ownSubscribed(ctx))
            } else {
                Entitlements.setFarmSubscribed(
                    ctx,
                    SyncApi.status(ctx, token),
                )
                // Billing refreshes only after the pulled farm status is stored, so it reads the
                // new value.
                Billing.refreshLocal(ctx)
            }
        }
    }

    // ===== Invoicing =====
    suspend fun loadInvoice(id: Long): Invoice? = invoiceDao.byId(id)

    /**
     * Build and save an invoice from the chosen tickets, then hand back its id
     * through [onCreated]. Amounts are computed by `buildInvoiceLines`.
     */
    fun createInvoice(
        ticketIds: List<Long>,
        customer: String,
        address: String,
        dateText: String,
        basis: RateBasis,
        rate: Double,
        notes: String,
        onCreated: (Long) -> Unit,
    ) {
        viewModelScope.launch {
            // All tickets, not a filtered view.
            val all = allTickets.value
            // Ids that match no ticket are skipped, a repeated id adds its ticket only once, and
            // line order follows allTickets rather than ticketIds.
            val chosen = all.filter { it.id in ticketIds }
            val lines = buildInvoiceLines(chosen, basis, rate, rateSheet.value)
            // Next number from every invoice already stored on this phone.
            val number = nextInvoiceNumber(invoiceDao.list())
            val id = invoiceDao.insert(
                Invoice(
                    number = number,
                    customer = customer,
                    customerAddress = address,
                    dateText = dateText,
                    basis = basis.name,
                    rate = rate,
                    notes = notes,
                    lines = lines.toJsonArray(),
                ),
            )
            // A blank customer name shows as "customer" in the record.
            record(Record.INVOICE, Change.ADDED, "Invoice $number — ${customer.ifBlank { "customer" }}", id)
            // The callback runs only after the insert, with the new row's id.
            onCreated(id)
        }
    }

    /** Save the editor's changes to the invoice. */
    fun saveInvoice(invoice: Invoice) {
        viewModelScope.launch { invoiceDao.update(invoice) }
    }

    fun deleteInvoice(invoice: Invoice) {
        viewModelScope.launch { invoiceDao.delete(invoice) }
    }

    // Refreshing just re-reads the token from prefs.
    fun refreshMapboxToken() {
        (mapboxToken as MutableStateFlow<String>).value = Prefs.mapboxToken(getApplication())
    }

    /**
     * Names are trimmed and blank ones dropped, so " North " becomes "North" and "  " is removed.
     */
    fun fieldNames(): List<String> = fields.value.map { it.name.trim() }.filter { it.isNotEmpty() }

    // MARK: weather — refresh-gate: pull only when no good weather is loaded yet (or forced).

    fun refreshWeather(force: Boolean = false) {
        viewModelScope.launch {
            val ctx = getApplication<Application>()
            // The gate is checked when the coroutine runs, not when the call is made.
            if (_weather.value.ok && !force) return@launch     // refresh-gate
            val key = Prefs.weatherKey(ctx); val lat = Prefs.farmLatitude(ctx); val lon = Prefs.farmLongitude(ctx)
            val w = WeatherService.fetch(key, lat, lon)
            // A failed fetch leaves the previous reading in place, so a good reading is never
            // replaced by a failed one.
            if (w.ok) _weather.value = w
        }
    }

    // MARK: fields & field operations

    // Only marks the fields as seeded; no rows are inserted here.
    fun markFieldsSeeded() { viewModelScope.launch {
        Prefs.setFieldsSeeded(getApplication(), true)
    } }

    suspend fun loadField(id: Long): Field? = fieldDao.byId(id)
    fun addField(onAdded: (Long) -> Unit) { viewModelScope.launch {
        // The default name counts the cached list, so with 3 fields loaded the new one is "Field
        // 4".
        val id = fieldDao.insert(Field(name = "Field ${fields.value.size + 1}"))
        record(Record.FIELD, Change.ADDED, "Added a field", id)
        // Runs after both the insert and the record, with the new row id.
        onAdded(id)
    } }
    fun saveField(field: Field) { viewModelScope.launch { fieldDao.update(field) } }
    fun deleteField(field: Field) { viewModelScope.launch { fieldDao.delete(field) } }

    // The quick-log row — one tap appends an op for the field with default values.
    fun addFieldOp(fieldName: String, kind: FieldOpKind) { viewModelScope.launch {
        fieldOpDao.insert(FieldOp(fieldName = fieldName, kind = kind.key))
    } }
    fun saveFieldOp(op: FieldOp) { viewModelScope.launch { fieldOpDao.update(op) } }
    fun deleteFieldOp(op: FieldOp) { viewModelScope.launch { fieldOpDao.delete(op) } }

    /** Imports fields from the file at [uri], updating fields that match by name and inserting the rest. */
    fun importFields(uri: Uri) {
        viewModelScope.launch {
            _fieldImport.value = "Reading the field file…"
            runCatching {
                val parsed = withContext(Dispatchers.IO) { IncomingFields(this@AppVm, uri).read() }
                // An empty file throws here, so it is reported as "Import failed: No fields found
                // in that file" and the fields are not marked seeded.
                require(parsed.isNotEmpty()) { "No fields found in that file" }
                val existing = fieldDao.list()
                // Names match after trimming and lowercasing, so " North 40 " updates an existing
                // "north 40". If two existing fields share a key, the later one in the list wins.
                val byName = existing.associateBy { it.name.trim().lowercase() }
                parsed.forEach { f ->
                    val e = byName[f.name.trim().lowercase()]
                    if (e == null) {
                        fieldDao.insert(f)
                    } else {
                        // The row takes the existing id so the update replaces that row rather
                        // than one keyed by the file's id.
                        fieldDao.update(f.copy(id = e.id))
                    }
                }
                // This counts every parsed field, inserted or updated alike.
                parsed.size
            }.onSuccess { count ->
                Prefs.setFieldsSeeded(getApplication(), true)
                _fieldImport.value = "Imported $count fields"
            }.onFailure { e ->
                _fieldImport.value = "Import failed: ${e.message}"
            }
        }
    }

    fun clearFieldImportState() { _fieldImport.value = null }

    private fun readFuelSettings(): FuelSheet {
        val app = getApplication<Application>()
        return FuelSheet(
            farmLatitude = Prefs.farmLatitude(app),
            farmLongitude = Prefs.farmLongitude(app),
            // Consumption normalised to L/100 km.
            litresPer100Km = Haul.litresPer100Km(Prefs.consumption(app), Prefs.consumptionUnits(app)),
            pricePerLitre = Prefs.fuelPrice(app),
        )
    }

    /** Reloads the fuel settings from preferences. */
    fun refreshFuelSettings() { _fuelSettings.value = readFuelSettings() }

    /** Adds a new elevator with the given name. */
    fun addElevator(name: String = "") {
        viewModelScope.launch { elevatorDao.insert(Elevator(name = name)) }
    }

    fun saveElevator(elevator: Elevator) {
        viewModelScope.launch { elevatorDao.update(elevator) }
    }

    fun deleteElevator(elevator: Elevator) {
        viewModelScope.launch { elevatorDao.delete(elevator) }
    }

    /** Geocodes the elevator's address and saves the coordinates, then returns the result. */
    suspend fun locateElevator(elevator: Elevator): String {
        val place = Places.find(getApplication(), elevator.address)
        // With no match, the elevator is left unchanged.
        if (place == null) return "Could not find \"${elevator.address}\" — try adding the town and province."
        elevatorDao.update(elevator.copy(latitude = place.latitude, longitude = place.longitude))
        return "Found ${place.label}"
    }

    /** Writes a history entry describing a change to a record. */
    private suspend fun record(record: Record, change: Change, summary: String, rowId: Long = 0L, snapshot: String = "") {
        historyDao.insert(HistoryEntry(record = record.name, change = change.name, summary = summary, snapshot = snapshot, rowId = rowId))
    }

    /** Reverts one change, then marks the history entry as undone even if reverting failed. */
    fun undo(entry: HistoryEntry) { viewModelScope.launch {
        // Any exception from the revert is swallowed here, so the history update below still runs.
        runCatching {
            when (entry.changeType) {
                Change.ADDED -> when (entry.recordType) {
                    // Loads and bins are looked up first, so a row that is already gone is
                    // skipped; contracts and transfers are deleted through an object built from
                    // rowId alone.
                    Record.LOAD -> ticketDao.byId(entry.rowId)?.let { ticketDao.delete(it) }
                    Record.BIN -> binDao.byId(entry.rowId)?.let { binDao.delete(it) }
                    Record.CONTRACT -> contractDao.delete(Contract(entry.rowId))
                    Record.TRANSFER -> transferDao.delete(Transfer(entry.rowId))
                    Record.INVOICE -> invoiceDao.byId(entry.rowId)?.let { invoiceDao.delete(it) }
                    Record.FIELD -> fieldDao.byId(entry.rowId)?.let { fieldDao.delete(it) }
                }
                Change.DELETED -> when (entry.recordType) {
                    Record.LOAD -> ticketDao.insert(Snapshots.ticket(entry.snapshot))
                    Record.BIN -> binDao.insert(Snapshots.bin(entry.snapshot))
                    Record.CONTRACT -> contractDao.insert(Snapshots.contract(entry.snapshot))
                    Record.TRANSFER -> transferDao.insert(Snapshots.transfer(entry.snapshot))
                    Record.INVOICE, Record.FIELD -> Unit
                }
                // Undoing an edit writes the snapshot back, so the snapshot must hold the state
                // from before the edit.
                Change.EDITED -> when (entry.recordType) {
                    Record.LOAD -> ticketDao.update(Snapshots.ticket(entry.snapshot))
                    Record.BIN -> binDao.update(Snapshots.bin(entry.snapshot))
                    Record.CONTRACT -> contractDao.update(Snapshots.contract(entry.snapshot))
                    Record.TRANSFER -> transferDao.update(Snapshots.transfer(entry.snapshot))
                    Record.INVOICE, Record.FIELD -> Unit
                }
            }
        }
        historyDao.update(entry.copy(undone = true))
    } }

    /** Removes the whole audit trail. */
    fun clearHistory() { viewModelScope.launch { historyDao.clear() } }

    fun clearBackupState() { _backup.value = null }

    // Packs everything into one file on a background thread, reports its size
    // and hands the file to onReady; a failure is reported instead.
    fun backUp(onReady: (File) -> Unit) {
        viewModelScope.launch {
            _backup.value = "Packing everything up…"
            runCatching {
                // Only the packing leaves the main thread; the readout updates and onReady run
                // back on the main thread.
                withContext(Dispatchers.IO) { BackupWriter(this@AppVm).run() }
            }.onSuccess { file ->
                _backup.value = "Backed up ${file.length() / 1024} KB"
                // Called only on success, after the readout shows the size, which is rounded down
                // to whole KB (1500 bytes shows 1 KB).
                onReady(file)
            }.onFailure { e ->
                _backup.value = "Backup failed: ${e.message}"
            }
        }
    }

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
                    require(!data.isEmpty) { "That backup has nothing in it" }
                    // Each table is emptied before its rows go in, so a restore replaces the yard
                    // rather than merging into it.
                    ticketDao.clear()
                    binDao.clear()
                    contractDao.clear()
                    transferDao.clear()
                    rateDao.clearRates()
                    rateDao.clearCosts()
                    ticketDao.insertAll(data.tickets)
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

    fun setPay(commodity: String, perBushel: Double) {
        // Commodity keys are trimmed and lowercased, so rates set as "Wheat " and "wheat" land on
        // the same key.
        viewModelScope.launch { setPay(this@AppVm, commodity, perBushel) }
    }

    fun setBushelWeight(commodity: String, kgPerBushel: Double) {
        viewModelScope.launch { setBushelWeight(this@AppVm, commodity, kgPerBushel) }
    }

    fun addCost(commodity: String, label: String) {
        viewModelScope.launch {
            rateDao.insertCost(
                CostLine(
                    commodity = commodity.trim().lowercase(),
                    label = label
                )
            )
        }
    }

    fun saveCost(cost: CostLine) {
        viewModelScope.launch { rateDao.updateCost(cost) }
    }

    fun deleteCost(cost: CostLine) {
        viewModelScope.launch { rateDao.deleteCost(cost) }
    }

    fun setSortBy(value: SortBy) {
        _sortBy.value = value
    }

    /**
     * The flags are read once at construction. Call this after the preferences change so the
     * flagged lists follow them.
     */
    fun refreshPrefs() {
        flagMissing.value = Prefs.flagMissingTickets(getApplication())
        flagUnallocated.value = Prefs.flagUnallocated(getApplication())
    }

    /**
     * Blank bin names are left out of the choices.
     */
    fun binNames(): List<String> = bins.value.map { it.name.trim() }.filter { it.isNotEmpty() }

    /**
     * Bin to pre-fill as the destination for a load of [commodity]: the bin the first matching
     * ticket went to, if it has room for [bushels]; else the roomiest bin holding that commodity
     * that fits; else the roomiest bin that fits; else the roomiest bin of all. Returns null only
     * when no bins are on file.
     */
    fun suggestedBinFor(commodity: String, bushels: Double = 0.0): BinLevel? {
        val all = binLevels.value
        if (all.isEmpty()) return null
        // A blank commodity matches no bin, so the lookup falls through to any bin with room.
        val forCommodity = all.filter { it.bin.commodity.trim().equals(commodity.trim(), true) && commodity.isNotBlank() }
        // Takes the first ticket in allTickets order for this commodity (ignoring case) that has a
        // To. That To is then matched to a bin name ignoring case and surrounding spaces.
        val lastDestination = allTickets.value.firstOrNull { it.commodity.equals(commodity, true) && !it.toLocation.isBlank() }?.toLocation
        // Capacity 0 or less counts as unlimited. With the default bushels = 0, any bin not over
        // capacity fits. Example: capacity 5000 and 4200 held leave 800, so a 900-bushel load does
        // not fit.
        fun hasRoom(lvl: BinLevel) = lvl.bin.capacityBushels <= 0.0 || (lvl.bin.capacityBushels - lvl.currentBushels) >= bushels
        val lastBin = lastDestination?.let { loc -> all.firstOrNull { it.bin.name.trim().equals(loc.trim(), true) } }?.takeIf { hasRoom(it) }
        return lastBin
            ?: forCommodity.filter { hasRoom(it) }.maxByOrNull { room(it) }
            ?: all.filter { hasRoom(it) }.maxByOrNull { room(it) }
            ?: all.maxByOrNull { room(it) }
    }

    // Free space left in a bin; unlimited when its capacity is not set.
    private fun room(lvl: BinLevel) =
        if (lvl.bin.capacityBushels > 0.0) lvl.bin.capacityBushels - lvl.currentBushels else Double.MAX_VALUE

    /**
     * Place-name suggestions: every To, From and contractor value on file, deduped
     * case-insensitively and ordered by how often each is used, most used first.
     */
    fun knownPlaces(): List<String> {
        val placesList = buildList {
            addAll(allTickets.value.map { it.toLocation })
            addAll(allTickets.value.map { it.fromLocation })
            addAll(contracts.value.map { it.contractor })
        }
        val cleaned = placesList.map { it.trim() }.filter { it.isNotEmpty() }
        val freq = cleaned.groupingBy { it.lowercase() }.eachCount()
        // Ties keep first-seen order: To values, then From values, then contractors. Each entry
        // shows the first spelling found. Example: "Elevator", " elevator " and "ELEVATOR" count
        // as 3 and show as "Elevator".
        return freq.entries.sortedByDescending { it.value }
            .mapNotNull { e -> placesList.firstOrNull { it.trim().lowercase() == e.key }?.trim() }
    }

    fun setYard(value: String?) {
        _yard.value = value
    }

    fun setGroupBy(value: GroupBy) {
        _groupBy.value = value
        // Clear the filter so a key picked under the previous grouping is not carried over.
        _filter.value = null
    }

    fun toggleFilter(key: String) {
        // Tapping the active key again clears the filter, and any other key replaces it, so at
        // most one filter is active.
        _filter.value = if (_filter.value == key) null else key
    }

    fun clearMessages() {
        _scan.value = _scan.value.copy(info = null, error = null)
    }

    // ---- scanning ----

    /** Creates a fresh target file inside app-private storage. */
    fun newPhotoFile(): File {
        val dir = File(getApplication<Application>().filesDir, "tickets").apply { mkdirs() }
        return File(dir, "${UUID.randomUUID()}.jpg")
    }

    /** Copies a picked image into app storage; returns null if the copy fails. */
    fun copyIntoApp(uri: Uri): File? {
        val app = getApplication<Application>()
        val out = newPhotoFile()
        return runCatching {
            // openInputStream can return null; the !! turns that into an exception, which
            // runCatching catches along with any copy error, so every failure yields null.
            app.contentResolver.openInputStream(uri)!!.use { input ->
                out.outputStream().use { input.copyTo(it) }
            }
            out
        }.getOrNull()
    }

    fun consumeUpsell() { _upsell.value = null }

    /**
     * Read a ticket photo and save each load it reads as a new row.
     *
     * onSaved is handed the id of the row when there is exactly one, so the app
     * lands straight on it. With more than one row there isn't one to land on, so it isn't.
     */
    fun scanAndSave(photo: File, onSaved: (Long) -> Unit) {
        viewModelScope.launch {
            val context = getApplication<Application>()

            // Honour the free plan's daily limit.
            if (!Entitlements.canAddLoadToday(context)) {
                // Returning here leaves the scan state untouched, so no working state is shown.
                _upsell.value = "The free plan reads one ticket a day. Unlock Malter for unlimited scanning."
                return@launch
            }

            // Replacing the whole state clears any earlier result and error.
            _scan.value = ScanState(isWorking = true)

            // Read locally first, on the phone.
            var result = runCatching { LocalScan.readTickets(context, photo) }
            var usedCloud = false

            // With the assisted engine and a key set, let Gemini read the photo when a
            // local read needs help, and merge both reads. A failed attempt keeps the local read.
            if (result.isSuccess
                && Prefs.engine(context) == ScanEngine.ASSISTED
                && Prefs.apiKey(context).isNotBlank()
                && result.getOrThrow().any { it.needsAssist }
            ) {
                val localTickets = result.getOrThrow()
                val cloudAttempt = runCatching { Gemini.readTickets(context, photo) }
                if (cloudAttempt.isSuccess) {
                    val merged = runCatching { mergeReads(localTickets, cloudAttempt.getOrThrow()) }
                    if (merged.isSuccess) {
                        result = merged
                        usedCloud = true
                    }
                }
            }

            val tickets: List<ParsedTicket>
            val error: String?
            if (result.isSuccess) {
                tickets = result.getOrThrow()
                error = null
            } else {
                // A failed read becomes a single row whose notes carry the exception message, or
                // its class name when there is no message.
                tickets = listOf(ParsedTicket(notes = "Scan failed: ${result.exceptionOrNull()?.message ?: result.exceptionOrNull()?.javaClass?.simpleName}"))
                error = result.exceptionOrNull()?.message
            }
            // An empty read still saves one blank row, so the batch always holds at least one load
            // and the photo is never dropped.
            val batch = tickets.ifEmpty { listOf(ParsedTicket()) }
            
            // Read before any row from this batch is inserted, so values carry over from the first
            // existing row, not from this photo.
            val lastTicket = allTickets.value.firstOrNull()

            // Snap each read value to a name already on file.
            //
            // Each pool grows as the batch is read, so a name the first load read
            // cleanly corrects the garbled spelling of the same name on the second.
            fun known(field: (Ticket) -> String) =
                allTickets.value.map(field).filterTo(mutableSetOf()) { it.isNotBlank() }
            val drivers = known { it.driver }
            val commodities = known { it.commodity }
            val places = (known { it.fromLocation } + known { it.toLocation } + binNames())
                .filterTo(mutableSetOf()) { it.isNotBlank() }

            // Snap as we read, then fall back to the value carried over from earlier loads.
            val saved = batch.mapIndexed { index, part ->
                val driver = Similar.snap(part.driver, drivers).also { if (it.isNotBlank()) drivers += it }
                val commodity = Similar.snap(part.commodity, commodities).also { if (it.isNotBlank()) commodities += it }
                // From and to share one pool, so a place read as an origin can correct the same
                // place read as a destination.
                val from = Similar.snap(part.fromLocation, places).also { if (it.isNotBlank()) places += it }
                val to = Similar.snap(part.toLocation, places).also { if (it.isNotBlank()) places += it }
                val ticket = Ticket(
                    commodity = commodity.orCarriedOver(batch, lastTicket?.commodity),
                    driver = driver.orCarriedOver(batch, lastTicket?.driver),
                    truckId = part.truckId,
                    fromLocation = from.orCarriedOver(batch, lastTicket?.fromLocation),
                    toLocation = to.orCarriedOver(batch, lastTicket?.toLocation),
                    ticketNumber = part.ticketNumber,
                    grossKg = part.grossKg,
                    tareKg = part.tareKg,
                    netKg = part.netKg,
                    dateText = part.date,
                    photoPath = photo.absolutePath,
                    notes = part.notes
                )
                val id = ticketDao.insert(ticket)
                // With three loads, the second is logged as "Scanned load 2 of 3".
                val prefix = if (batch.size > 1) "Scanned load ${index + 1} of ${batch.size}" else "Scanned load"
                record(
                    Record.LOAD,
                    Change.ADDED,
                    "$prefix: ${ticket.describe()}",
                    id
                )
                id
            }

            // Counted once per photo, however many loads it held, and also when the read failed.
            Entitlements.recordLoad(context)
            val readable = batch.count { it.netKg > 0 }
            val cloudNote = if (usedCloud) " (AI filled the handwriting)" else ""
            val summary = when {
                batch.size > 1 -> "Read $readable loads off that photo$cloudNote"
                // For example, 12345.6 kg net shows as "12,346" where the locale groups with
                // commas.
                readable == 1 -> "Read ${"%,.0f".format(batch.first().netKg)} kg net$cloudNote"
                else -> null
            }
            // A single load with no readable net weight leaves the summary null and shows the
            // fill-in message.
            _scan.value =
                ScanState(
                    lastResult = summary,
                    error = error ?: if (readable == 0) "Couldn't read the weights — fill them in below." else null
                )

            // One load on the ticket: land straight on it.
            if (saved.size == 1) onSaved(saved.first())
        }
    }

    // A blank field takes the previous value, but only when the batch holds a single ticket.
    private fun String.orCarriedOver(batch: List<ParsedTicket>, previous: String?): String =
        ifBlank { if (batch.size != 1 || previous == null) "" else previous }

    /**
     * For example, a blank commodity, ticket "12" and 18250.0 kg gives "load #12, 18,250 kg"; the
     * grouping separator follows the default locale.
     */
    private fun Ticket.describe(): String = buildString {
        append(commodity.ifBlank { "load" })
        if (ticketNumber.isNotBlank()) {
            append(" #$ticketNumber")
        }
        if (netKg > 0.0) {
            append(", ${"%,.0f".format(netKg)} kg")
        }
    }

    fun addByHand(onAdded: (Long) -> Unit) {
        viewModelScope.launch {
            val app = getApplication<Application>()
            // The limit is checked before inserting and counted only after the insert and log
            // succeed.
            if (!Entitlements.canAddLoadToday(app)) {
                _upsell.value = "The free plan adds one load a day. Unlock Malter for unlimited loads."
                return@launch
            }
            // Start from the newest ticket's details.
            val last = allTickets.value.firstOrNull()
            // Only date, commodity, driver, truck and locations are carried over; every other
            // field takes its default.
            val id = ticketDao.insert(
                Ticket(
                    dateText = last?.dateText ?: "",
                    commodity = last?.commodity ?: "",
                    driver = last?.driver ?: "",
                    truckId = last?.truckId ?: "",
                    fromLocation = last?.fromLocation ?: "",
                    toLocation = last?.toLocation ?: ""
                )
            )
            record(Record.LOAD, Change.ADDED, "Added a load by hand", id)
            Entitlements.recordLoad(app)
            onAdded(id)
        }
    }

    suspend fun load(id: Long): Ticket? = ticketDao.byId(id)

    fun save(ticket: Ticket) {
        viewModelScope.launch {
            // The row is read before the update so the logged snapshot holds the old values;
            // nothing is logged when the row is missing or equal to the new one.
            val before = ticketDao.byId(ticket.id)
            ticketDao.update(ticket)
            if (before != null && before != ticket) {
                record(Record.LOAD, Change.EDITED, "Edited " + before.describe(), ticket.id, Snapshots.of(before))
            }
        }
    }

    fun delete(ticket: Ticket) {
        viewModelScope.launch {
            ticketDao.delete(ticket)
            // The snapshot comes from the ticket passed in, not from a fresh read, since the row
            // is gone by then.
            record(Record.LOAD, Change.DELETED, "Deleted " + ticket.describe(), ticket.id, Snapshots.of(ticket))
        }
    }

    suspend fun loadBin(id: Long): Bin? = binDao.byId(id)

    fun addBin(onAdded: (Long) -> Unit) {
        viewModelScope.launch {
            // Subscribers skip the count; otherwise any existing bin blocks a new one.
            if (!Entitlements.subscribed(getApplication<Application>()) && bins.value.size >= 1) {
                _upsell.value = "The free plan keeps one bin. Unlock Malter to map your whole yard."
                return@launch
            }
            // The count is taken before the insert, so the first bin is named "Bin 1".
            val number = bins.value.size + 1
            // New bins are staggered across the map so they don't land on top of each other.
            val id = binDao.insert(
                Bin(
                    name = "Bin $number",
                    location = _yard.value ?: "",
                    x = number % 3 * 0.25f + 0.25f,
                    y = number % 4 * 0.18f + 0.25f
                )
            )
            record(Record.BIN, Change.ADDED, "Added Bin $number", id)
            onAdded(id)
        }
    }

    fun saveBin(bin: Bin) {
        viewModelScope.launch {
            // Read before the update for the same reason as a ticket save: the snapshot must be
            // the pre-edit bin.
            val before = binDao.byId(bin.id)
            binDao.update(bin)
            if (before != null && before != bin) {
                record(
                    Record.BIN, Change.EDITED, "Edited " + before.name.ifBlank { "a bin" },
                    bin.id, Snapshots.of(before)
                )
            }
        }
    }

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
    fun markYardSeeded() {
        viewModelScope.launch { Prefs.setYardSeeded(getApplication(), true) }
    }

    fun addBins(count: Int) {
        viewModelScope.launch {
            // Adding bins requires a subscription.
            if (!Entitlements.subscribed(getApplication())) {
                // Without a subscription, only this message is set and nothing is inserted or
                // recorded.
                _upsell.value = "Laying out a whole yard of bins is part of the full version. " +
                    "Unlock Malter to add more bins."
                return@launch
            }
            // Labels and grid slots continue after the existing bins. Slot n uses column n % 4 and
            // row (n / 4) % 4, so n = 5 gives x = 0.39, y = 0.38. From the 17th bin the 16 slots
            // repeat.
            val start = bins.value.size
            (0 until count).forEach { i ->
                val n = start + i
                // Place along a loose grid so new bins are visible and don't all stack.
                binDao.insert(Bin(
                    name = "B${n + 1}",
                    location = _yard.value.orEmpty(),
                    x = 0.16f + (n % 4) * 0.23f,
                    y = 0.14f + ((n / 4) % 4) * 0.24f,
                ))
            }
            record(Record.BIN, Change.ADDED, "Added $count bins", 0L)
        }
    }

    fun moveBin(bin: Bin, x: Float, y: Float) {
        // Clamped so a dragged bin stays between 0.03 and 0.97 on both axes.
        viewModelScope.launch { binDao.update(bin.copy(x = x.coerceIn(0.03f, 0.97f), y = y.coerceIn(0.03f, 0.97f))) }
    }

    /**
     * Most-frequent distinct non-blank values of a ticket field, most common first, at most six.
     */
    fun suggestions(selector: (Ticket) -> String): List<String> =
        allTickets.value
            .map { selector(it) }
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .groupingBy { it }.eachCount()
            .entries.sortedByDescending { it.value }
            .take(6)
            .map { it.key }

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
