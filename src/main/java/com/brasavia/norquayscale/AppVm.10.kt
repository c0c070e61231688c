package com.brasavia.norquayscale

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AppVm(app: Application) : AndroidViewModel(app) {

    private val _groupBy = MutableStateFlow(GroupBy.BAND)

    private val _filter = MutableStateFlow<String?>(null)

    private val _scan = MutableStateFlow(ScanState())

    val visibleTickets: StateFlow<List<Ticket>>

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

    private val _upsell = MutableStateFlow<String?>(null)
    val upsell: StateFlow<String?> = _upsell
    fun consumeUpsell() { _upsell.value = null }

    companion object
}
