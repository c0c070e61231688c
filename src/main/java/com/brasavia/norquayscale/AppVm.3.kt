package com.brasavia.norquayscale

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class AppVm(application: Application) : AndroidViewModel(application) {

    private val db = TicketDatabase.get(application)
    private val dao = db.ticketDao()
    private val invoiceDao = db.invoiceDao()
    private val syncEngine = SyncEngine(dao)

    private val _sync = MutableStateFlow(
        SyncUi.from(application, syncing = false, message = null),
    )
    private val _members = MutableStateFlow<List<Member>>(emptyList())

    companion object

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
            _sync.value = _sync.value.copy(syncing = true, message = null)
        }

        runCatching { syncEngine.runOnce(ctx) }.fold(
            onSuccess = {
                // Reconcile the subscription (owner reports, crew pulls). Best-effort; never blocks sync.
                reconcileSubscription(ctx)
                _sync.value = SyncUi.from(
                    ctx,
                    syncing = false,
                    message = null,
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
                        syncing = false,
                        message = "This phone was removed from the farm.",
                    )
                } else {
                    // A sync failure other than 401 still reconciles the subscription.
                    reconcileSubscription(ctx)
                    _sync.value = SyncUi.from(
                        ctx,
                        syncing = false,
                        // Quiet syncs report no error.
                        message = if (quiet) null else (error.message ?: "Sync failed"),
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
                    customerName = customer,
                    customerAddress = address,
                    date = dateText,
                    rateBasis = basis.name,
                    ratePerM3 = rate,
                    notes = notes,
                    linesJson = lines.toJsonArray(),
                ),
            )
            // A blank customer name shows as "customer" in the record.
            record(Record.LOAD, Change.ADDED, "Invoice $number — ${customer.ifBlank { "customer" }}", id)
            // The callback runs only after the insert, with the new row's id.
            onCreated(id)
        }
    }

    /** Save the editor's changes to the invoice. */
    fun saveInvoice(invoice: Invoice) {
        viewModelScope.launch { invoiceDao.update(invoice) }
    }

}
