/*
 * Turns each emitted list of bin levels into sorted level-contract pairs.
 */
package com.brasavia.norquayscale

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ContractPairsFlow(private val levels: Flow<List<BinLevel>>) : Flow<List<Pair<BinLevel, Contract>>> {
  override suspend fun collect(collector: FlowCollector<List<Pair<BinLevel, Contract>>>) {
    // Every collect collects levels again through a fresh wrapping collector.
    levels.collect(ContractPairsFlowCollector(collector))
  }
}
