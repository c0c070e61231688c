/*
 * Draws one transfer row of a lazy list by passing the transfer at the given index to
 * TransferEditor.
 */
package com.brasavia.norquayscale

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class TransferItemContent(
    private val items: List<Transfer>,
    private val vm: AppVm,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        val transfer = items[index]
        // remember(vm) keeps both callbacks across recompositions until vm changes.
        TransferEditor(transfer, remember(vm) { onTransferChanged(vm) }, remember(vm) { onTransferRemoved(vm) })
    }
}
