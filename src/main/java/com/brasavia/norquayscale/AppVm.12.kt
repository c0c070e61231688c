package com.brasavia.norquayscale

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

// The single ViewModel. Holds the shared yard/filter/tax state and
// exposes the screen flows.
class AppVm(app: Application) : AndroidViewModel(app) {
    private val db = DetailDatabase.get(app)
    private val dao = db.ticketDao()
    private val binDao: BinDao = db.binDao()

    // --- Shared state ---
    private val _yard = MutableStateFlow<String?>("Malter Yard 1")
    val yard: StateFlow<String?> = _yard
    val commodity = MutableStateFlow("Sweet Alfalfa Hay")
    val yard2 = MutableStateFlow("Malter Yard 2")
    val commodity2 = MutableStateFlow("Leafy")
    val yard3 = MutableStateFlow("Malter Yard 3")
    val commodity3 = MutableStateFlow("Mixed Dry (HD / A / TT)")
    val fromDate = MutableStateFlow("")
    val toDate = MutableStateFlow("")
    val activeTaxProfile = MutableStateFlow(TaxProfile("Sample Ranch", 10.00))
    val branding = brandingStore(app).data.stateIn(viewModelScope, SharingStarted.Eagerly, BrandingSettings())

    // Message shown when a free-plan limit stops an action.
    private val _upsell = MutableStateFlow<String?>(null)
    val upsell: StateFlow<String?> = _upsell

    // This device's identity for the version log: a stable id per install.
    private val prefs = app.getSharedPreferences("malter_identity", Context.MODE_PRIVATE)
    private val clock = HybridLogicalClock(
        // First run only; every run after has it.
        prefs.getString("device_id", null) ?: UUID.randomUUID().toString()
            .also { prefs.edit().putString("device_id", it).apply() }
    )
    private val log: VersionLogDao = db.versionLogDao()

    // Bumped to make every list and detail query read again.
    val synced = MutableStateFlow(0)

    fun refreshViews() {
        synced.value += 1
    }

    private val sl2 = SL2(dao)

    // --- Screens ---
    val activeTickets: StateFlow<List<Ticket>> = refreshed(dao.getActive())
    val archivedTickets: StateFlow<List<Ticket>> = refreshed(dao.getArchived())
    val allTickets: StateFlow<List<Ticket>> = refreshed(dao.getAllTickets())
    val bins: StateFlow<List<Bin>> = refreshed(binDao.all())

    /**
     * The date filters are read once, at call time; a changed range needs a new call.
     */
    fun sessionSales(): StateFlow<SessionSales?> =
        refreshed(sl2.session(from = fromDate.value.ifBlank { null }, to = toDate.value.ifBlank { null })) { flow ->
            flow.combine(activeTaxProfile) { session, profile ->
                session.copy(salesTax = session.projectedRevenue * (profile.rate / 100.0))
            }
        }

    /**
     * As with sessionSales, blank dates mean no bound and are read only when called.
     */
    fun sl2(): StateFlow<Sl2Result?> = refreshed(
        sl2.sl2(from = fromDate.value.ifBlank { null }, to = toDate.value.ifBlank { null })
    )

    suspend fun freePlanAccounting() = sl2.freePlanAccounting()

    val ytd: StateFlow<YtdResult?> = refreshed(sl2.ytd())

    /** Rebuilds the account from scratch. Returns how many postings it laid down. */
    suspend fun rebuildAccount(): Int = sl2.bootstrap()

    /**
     * Each call starts a new eagerly shared flow in the ViewModel's scope.
     */
    fun monthlyHistory(): StateFlow<List<MonthlyHistoryData>?> = refreshed(dao.getAllTickets()) { flow ->
        flow.combine(activeTaxProfile) { tickets, profile ->
            val formatString = "yyyy-MM"
            val sdf = java.text.SimpleDateFormat(formatString, java.util.Locale.getDefault())
            val sdfDate = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())

            // The months that have tickets, in order.
            val months = tickets.mapNotNull { tk ->
                try {
                    val cal = java.util.Calendar.getInstance()
                    cal.time = sdfDate.parse(tk.dateText) ?: return@mapNotNull null
                    sdf.format(cal.time)
                } catch (e: Exception) { null }
            }.distinct().sorted()

            months.map { m ->
                val mTickets = tickets.filter { tk ->
                    try {
                        val cal = java.util.Calendar.getInstance()
                        cal.time = sdfDate.parse(tk.dateText) ?: return@filter false
                        sdf.format(cal.time) == m
                    } catch (e: Exception) { false }
                }
                
                val cardTotal = mTickets.sumOf { it.totalPrice }
                // The rate is a percent: a month totalling 500.0 at rate 10.0 gets 50.0 tax and a
                // 550.0 total.
                val cardTaxes = cardTotal * (profile.rate / 100.0)
                
                MonthlyHistoryData(
                    month = m,
                    tickets = mTickets,
                    totalAmount = cardTotal + cardTaxes,
                    totalTaxes = cardTaxes,
                    ticketCount = mTickets.size
                )
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    }

    fun salesRegister(year: Int): StateFlow<List<Sale>> = refreshed(dao.getSales(year))
    fun expensesFor(year: Int): StateFlow<List<Expense>> = refreshed(dao.getExpenses(year))

    /** Suggestions for the expense sheet, from what has been typed on expenses before. */
    private val expenseSuggestions = dao.getExpenseSuggestions()
    /**
     * Unlike the other screen functions, this returns the same flow on every call.
     */
    fun expenseSuggestions(): StateFlow<List<ExpenseSuggestion>?> = expenseSuggestions

    val detailFromDate = MutableStateFlow("")
    val detailToDate = MutableStateFlow("")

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
            val id = dao.insert(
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

    suspend fun load(id: Long): Ticket? = dao.byId(id)

    fun save(ticket: Ticket) {
        viewModelScope.launch {
            // The row is read before the update so the logged snapshot holds the old values;
            // nothing is logged when the row is missing or equal to the new one.
            val before = dao.byId(ticket.id)
            dao.update(ticket)
            if (before != null && before != ticket) {
                record(Record.LOAD, Change.EDITED, "Edited " + before.describe(), ticket.id, Snapshots.of(before))
            }
        }
    }

    fun delete(ticket: Ticket) {
        viewModelScope.launch {
            dao.delete(ticket)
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
                    yard = _yard.value ?: "",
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
}
