/*
 * Flattens each bin-level list into one pair per contract and forwards it sorted.
 */
package com.brasavia.norquayscale

import kotlinx.coroutines.flow.FlowCollector

internal class ContractPairsFlowCollector(
  private val collector: FlowCollector<List<Pair<BinLevel, Contract>>>,
) : FlowCollector<List<BinLevel>> {
  override suspend fun emit(value: List<BinLevel>) {
    // Orders pairs by LevelKey, with ContractorKey breaking ties; levels without contracts add no
    // pairs.
    collector.emit(value.flatMap { level -> level.contracts.map { contract -> level to contract } }.sortedWith(compareBy(LevelKey, ContractorKey)))
  }
}
