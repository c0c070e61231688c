/*
 * Secondary sort key that picks the contractor from a level-contract pair.
 */
package com.brasavia.norquayscale

internal object ContractorKey : (Pair<BinLevel, Contract>) -> Comparable<*> {
    override fun invoke(pair: Pair<BinLevel, Contract>): Comparable<*> {
        return pair.second.contractor
    }
}
