/*
 * Gives a bin-and-contract pair the bin level's isFilled result for that contract, so it can serve
 * as a sort key.
 */
package com.brasavia.norquayscale

object ContractFilled : (Pair<BinLevel, Contract>) -> Comparable<*> {
    override fun invoke(pair: Pair<BinLevel, Contract>): Comparable<*> {
        return pair.first.isFilled(pair.second)
    }
}
