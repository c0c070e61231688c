package com.brasavia.norquayscale

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AppVm(application: Application) : AndroidViewModel(application) {

    private val dao = ScaleDatabase.get(application).ticketDao()

    // --- Scan state ---
    private val _scan = MutableStateFlow(ScanState())
    val scan: StateFlow<ScanState> = _scan

    private val _upsell = MutableStateFlow<String?>(null)

    companion object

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
                    date = part.date,
                    photoPath = photo.absolutePath,
                    notes = part.notes
                )
                val id = dao.insert(ticket)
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
}
