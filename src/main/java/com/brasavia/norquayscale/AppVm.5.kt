package com.brasavia.norquayscale

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class AppVm(app: Application) : AndroidViewModel(app) {

    private val dao = AppDatabase.get(app).tickets()
    private val historyDao = AppDatabase.get(app).history()
    private val elevatorDao = AppDatabase.get(app).elevators()
    private val fieldDao = AppDatabase.get(app).fields()

    // Status message of the field import; null when idle.
    private val _fieldImport = MutableStateFlow<String?>(null)

    /** Imports fields from the file at [uri], updating fields that match by name and inserting the rest. */
    fun importFields(uri: Uri) {
        viewModelScope.launch {
            _fieldImport.value = "Reading the field file…"
            runCatching {
                val parsed = withContext(Dispatchers.IO) { readIncomingFields(getApplication(), uri) }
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

    val fieldImportState: StateFlow<String?> = _fieldImport

    fun clearFieldImportState() { _fieldImport.value = null }

    /**
     * The query stays active for 5 seconds after the last collector leaves, so a quick resubscribe
     * reuses it. It shows an empty list until the first emission.
     */
    val history: StateFlow<List<HistoryEntry>> =
        historyDao.all().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Preferences are read only once, at construction. Later changes appear only after
     * refreshFuelSettings().
     */
    private val _fuelSettings = MutableStateFlow(readFuelSettings())

    val fuelSheet: StateFlow<FuelSheet> = _fuelSettings

    private fun readFuelSettings(): FuelSheet {
        val app = getApplication<Application>()
        return FuelSheet(
            farmLatitude = Prefs.farmLatitude(app),
            farmLongitude = Prefs.farmLongitude(app),
            // Consumption normalised to L/100 km.
            litresPer100Km = Haul.litresPer100Km(Prefs.consumption(app), Prefs.consumptionUnits(app)),
            fuelPrice = Prefs.fuelPrice(app),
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

    /** Geocodes the elevator's address and saves the coordinates, then reports the result. */
    fun locateElevator(elevator: Elevator, onResult: (String) -> Unit) {
        viewModelScope.launch {
            val place = Places.find(getApplication(), elevator.address)
            // With no match, the elevator is left unchanged.
            if (place == null) {
                onResult("Could not find \"${elevator.address}\" — try adding the town and province.")
                return@launch
            }
            elevatorDao.update(elevator.copy(latitude = place.latitude, longitude = place.longitude))
            onResult("Found ${place.label}")
        }
    }

    /** Writes a history entry describing a change to a record. */
    private suspend fun record(record: Record, change: Change, summary: String, rowId: Long = 0L, snapshot: String = "") {
        historyDao.insert(HistoryEntry(record = record.name, change = change.name, summary = summary, snapshot = snapshot, rowId = rowId))
    }

    companion object
}
