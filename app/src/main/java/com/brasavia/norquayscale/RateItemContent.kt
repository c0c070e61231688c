/*
 * Renders one row of a lazy list as a CommodityRateCard, choosing the commodity by index and
 * reading the current RateSheet from state. Callbacks come from small factories that forward to
 * AppVm and are remembered, so recompositions reuse the same lambdas until their keys change.
 */
package com.brasavia.norquayscale

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

@Composable
private fun RateItemContent(
    scope: LazyItemScope,
    index: Int,
    items: List<String>,
    vm: AppVm,
    sheetState: State<RateSheet>
) {
    // Throws if index is outside items, so the caller must pass a valid row index.
    val s = items[index]
    // Reading through the delegate makes this item recompose whenever sheetState changes.
    val sheet by sheetState
    // Per-commodity callbacks are keyed on the commodity; the last two only on the view model.
    CommodityRateCard(
        s,
        sheet,
        remember(vm, s) { onPayFor(vm, s) },
        remember(vm, s) { onBushelWeightFor(vm, s) },
        remember(vm, s) { onAddCostFor(vm, s) },
        remember(vm) { onSaveCostFor(vm) },
        remember(vm) { onDeleteCostFor(vm) }
    )
}

/**
 * Each factory captures vm and the commodity; for example, onPayFor(vm, "wheat")(5.0) calls
 * vm.setPay("wheat", 5.0).
 */
private fun onPayFor(vm: AppVm, commodity: String): (Double) -> Unit = { vm.setPay(commodity, it) }
private fun onBushelWeightFor(vm: AppVm, commodity: String): (Double) -> Unit = { vm.setBushelWeight(commodity, it) }
private fun onAddCostFor(vm: AppVm, commodity: String): (String) -> Unit = { vm.addCost(commodity, it) }
/**
 * No commodity is captured here, and the CostLine is passed straight to vm.
 */
private fun onSaveCostFor(vm: AppVm): (CostLine) -> Unit = { vm.saveCost(it) }
private fun onDeleteCostFor(vm: AppVm): (CostLine) -> Unit = { vm.deleteCost(it) }
