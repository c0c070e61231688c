package com.brasavia.norquayscale

/**
 * Primary sort key for level–contract pairs; compares by the level's bin name.
 */
internal object LevelKey : (Pair<BinLevel, Contract>) -> Comparable<*> {
    override fun invoke(pair: Pair<BinLevel, Contract>): Comparable<*> {
        return pair.first.bin.name
    }
}
