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

    private val dao = StickerDatabase.get(application).noteDao()
    private val binDao = StickerDatabase.get(application).binDao()

    /**
     * Started eagerly so suggestions can read allTickets.value synchronously. Until the first
     * emission the list is empty, so suggestions returns nothing.
     */
    private val allTickets: StateFlow<List<Ticket>> =
        dao.observeAll().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _yard = MutableStateFlow<String?>(null)

    private val _upsell = MutableStateFlow<String?>(null)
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
                    label = "B${n + 1}",
                    yard = _yard.value.orEmpty(),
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

    companion object
}
