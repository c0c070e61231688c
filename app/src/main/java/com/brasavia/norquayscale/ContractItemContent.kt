/*
 * Draws one contract row of a lazy list by passing the contract at the given index and vm-bound
 * callbacks to ContractEditor.
 */
package com.brasavia.norquayscale

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class ContractItemContent(
    private val items: List<Contract>,
    private val vm: AppVm,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this throws.
        val contract = items[index]
        // Both callbacks are remembered per vm; the money flag is read fresh each recomposition.
        ContractEditor(contract, remember(vm) { onContractChanged(vm) }, remember(vm) { onContractRemoved(vm) }, vm.sync.value.canSeeMoney)
    }
}
