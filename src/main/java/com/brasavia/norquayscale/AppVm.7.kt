package com.brasavia.norquayscale

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class AppVm(app: Application) : AndroidViewModel(app) {

    // A one-line readout the caller watches for the outcome.
    private val _backup = MutableStateFlow("")

    // Packs everything into one file on a background thread, reports its size
    // and hands the file to onReady; a failure is reported instead.
    fun backUp(onReady: (File) -> Unit) {
        viewModelScope.launch {
            _backup.value = "Packing everything up…"
            runCatching {
                // Only the packing leaves the main thread; the readout updates and onReady run
                // back on the main thread.
                withContext(Dispatchers.IO) { packBackup() }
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

    companion object
}
