package com.brasavia.norquayscale

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AppVm(application: Application) : AndroidViewModel(application) {
    private val dao: TicketDao
    private val rateDao: RateDao
    val allTickets: StateFlow<List<Ticket>>
    val rateSheet: StateFlow<RateSheet>
    val fieldHarvests: StateFlow<List<FieldHarvest>>
    val pricedCommodities: StateFlow<List<String>>
    val bins: StateFlow<List<Bin>>
    val contracts: StateFlow<List<Contract>>
    val transfers: StateFlow<List<Transfer>>
    val binLevels: StateFlow<List<BinLevel>>

    private val _sortBy = MutableStateFlow(SortBy.NEWEST)
    val sortBy: StateFlow<SortBy> = _sortBy
    private val flagMissing = MutableStateFlow(Prefs.flagMissingTickets(application))
    private val flagUnallocated = MutableStateFlow(Prefs.flagUnallocated(application))
    val unallocatedLoads: StateFlow<List<Ticket>>
    val openContracts: StateFlow<List<Pair<BinLevel, Contract>>>
    val missingTickets: StateFlow<List<Int>>
    val yards: StateFlow<List<String>>
    private val _yard = MutableStateFlow<String?>(null)
    val yard: StateFlow<String?> = _yard
    val visibleBinLevels: StateFlow<List<BinLevel>>
    val groupBy: StateFlow<GroupBy>
    val filter: StateFlow<String>

    val scan: StateFlow<ScanState>

    fun setPay(commodity: String, perBushel: Double) {
        // Commodity keys are trimmed and lowercased, so rates set as "Wheat " and "wheat" land on
        // the same key.
        viewModelScope.launch { rateDao.setPay(commodity.trim().lowercase(), perBushel) }
    }

    fun setBushelWeight(commodity: String, kgPerBushel: Double) {
        viewModelScope.launch { rateDao.setBushelWeight(commodity.trim().lowercase(), kgPerBushel) }
    }

    fun addCostLine(commodity: String, label: String) {
        viewModelScope.launch {
            rateDao.insertCost(
                CostLine(
                    commodity = commodity.trim().lowercase(),
                    label = label
                )
            )
        }
    }

    fun saveCostLine(cost: CostLine) {
        viewModelScope.launch { rateDao.updateCost(cost) }
    }

    fun deleteCostLine(cost: CostLine) {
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
        val lastLatest = allTickets.value.firstOrNull { it.commodity.equals(commodity, true) && !it.toLocation.isBlank() }?.toLocation
        // Capacity 0 or less counts as unlimited. With the default bushels = 0, any bin not over
        // capacity fits. Example: capacity 5000 and 4200 held leave 800, so a 900-bushel load does
        // not fit.
        fun hasRoom(lvl: BinLevel) = lvl.bin.capacityBushels <= 0.0 || (lvl.bin.capacityBushels - lvl.currentBushels) >= bushels
        val lastResolved = lastLatest?.let { loc -> all.firstOrNull { it.bin.name.trim().equals(loc.trim(), true) } }?.takeIf { hasRoom(it) }
        return lastResolved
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

}
