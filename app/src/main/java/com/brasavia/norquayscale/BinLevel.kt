package com.brasavia.norquayscale


// What a single bin is holding right now and what is promised against it.
//  currentBushels   = starting bushels + inbound tickets - outbound - transfers out
//  contractedBushels= bushels committed to OPEN contracts not yet delivered
//  deliveredBushels = bushels already shipped against its contracts (hauled to a buyer)
//  uncommitted      = what's actually free to contract out right now
data class BinLevel(
    val bin: Bin,
    val inBushels: Double,
    val outBushels: Double,
    val contracts: List<Contract>,
    val transfers: List<Transfer> = emptyList(), // bushels moved OUT of this bin
    val delivered: Map<Long, Double> = emptyMap(), // contractId -> bushels shipped
) {
    // Bushels shipped against one contract, from the tickets linked to it.
    fun deliveredOn(contract: Contract): Double = delivered[contract.id] ?: 0.0
    /**
     * Clamped at zero so over-delivery never shows as negative outstanding. For example, 5000
     * contracted and 5200 shipped gives 0.
     */
    fun outstandingOn(contract: Contract): Double = (contract.bushels - deliveredOn(contract)).coerceAtLeast(0.0)
    /**
     * The bushels > 0 check keeps a zero-bushel contract open unless it is marked delivered.
     */
    fun isFilled(contract: Contract): Boolean =
        contract.delivered || (contract.bushels > 0 && outstandingOn(contract) <= 0.0)

    // Bushels moved out of this bin into other bins.
    val transferredBushels: Double get() = transfers.sumOf { it.bushels }

    // What's physically in the bin now: starting stock + inbound - hauled out (including transfers).
    val currentBushels get() = (bin.startingBushels + inBushels - outBushels - transferredBushels).coerceAtLeast(0.0)
    // Bushels still tied to OPEN contracts — committed until filled.
    val contractedBushels get() = contracts.filterNot { isFilled(it) }.sumOf { outstandingOn(it) }
    // Bushels shipped against this bin's contracts.
    val deliveredBushels get() = contracts.sumOf { deliveredOn(it) }
    val colonyBushels get() = bin.colonyBushels
    /**
     * This can go negative. For example, 10000 current, 2000 colony and 9000 contracted gives
     * -1000.
     */
    val uncommittedBushels get() = currentBushels - colonyBushels - contractedBushels
    /**
     * Deficits of half a bushel or less are not flagged.
     */
    val overCommitted get() = uncommittedBushels < -0.5

    // 0..1 fill against capacity (clamped for the visual).
    val fillFraction: Float
        get() = if (bin.capacityBushels <= 0.0) 0f
        else (currentBushels / bin.capacityBushels).coerceIn(0.0, 1.0).toFloat()
    /**
     * Never true for zero capacity, matching fillFraction's 0 for bins without a capacity.
     */
    val overFull get() = bin.capacityBushels > 0 && currentBushels > bin.capacityBushels
    val isFull get() = bin.capacityBushels > 0 && currentBushels >= bin.capacityBushels

    // Total sales value tied to the contracts in this bin (for context).
    val contractValue get() = contracts.sumOf { it.value }
}
