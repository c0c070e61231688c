/*
 * Maps each emitted bin list to distinct, sorted yard names; every collect collects bins again.
 */
package com.brasavia.norquayscale

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class YardNamesFlow(private val bins: Flow<List<Bin>>) : Flow<List<String>> {
  override suspend fun collect(collector: FlowCollector<List<String>>) {
    bins.collect(YardNamesFlowCollector(collector))
  }
}
