/*
 * Turns each bin list into yard names.
 */
package com.brasavia.norquayscale

import kotlinx.coroutines.flow.FlowCollector

internal class YardNamesFlowCollector(
  private val collector: FlowCollector<List<String>>,
) : FlowCollector<List<Bin>> {
  override suspend fun emit(value: List<Bin>) {
    // Trimming before distinct merges names that differ only in surrounding spaces, but names that
    // differ in case stay separate.
    collector.emit(value.map { it.location.trim() }.distinct().sortedWith(compareBy(NonEmptySortKey, LowercaseSortKey)))
  }
}
