package com.brasavia.norquayscale

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AppVm(application: Application) : AndroidViewModel(application) {
    private val db = AppDb.get(application)
    private val dao = db.ticketDao()
    private val fieldOpDao = db.fieldOpDao()
    private val fieldDao = db.fieldDao()
    private val invoiceDao = db.invoiceDao()
    /**
     * Holds an empty list until the first database emission. Upstream stops 5 seconds after the
     * last subscriber leaves.
     */
    val fields: StateFlow<List<Field>> = fieldDao.all()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val fieldOps: StateFlow<List<FieldOp>> = fieldOpDao.all()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * Read once at construction. Only refreshMapboxToken changes it, by casting back to the
     * mutable type it was built as.
     */
    val mapboxToken: StateFlow<String> = MutableStateFlow(Prefs.mapboxToken(application))
    private val _weather = MutableStateFlow(Weather())
    val weather: StateFlow<Weather> = _weather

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
    fun seedFieldsIfNeeded() { viewModelScope.launch {
        Prefs.setFieldsSeeded(getApplication(), true)
    } }

    suspend fun loadField(id: Long): Field? = fieldDao.byId(id)
    fun addField(onAdded: (Long) -> Unit) { viewModelScope.launch {
        // The default name counts the cached list, so with 3 fields loaded the new one is "Field
        // 4".
        val id = fieldDao.insert(Field(name = "Field ${fields.value.size + 1}"))
        record(Record.BIN, Change.ADDED, "Added a field", id)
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
}
