package com.brasavia.norquayscale

// Rolls the contract dollars up by buyer.
//  deliveredBushels  = hauled against this buyer
//  outstandingBushels= still committed but NOT yet delivered
//  deliveredValue    = value of the delivered bushels
//  outstandingValue  = value of the outstanding bushels
data class BuyerLine(
    val buyer: String,
    val deliveredBushels: Double,
    val deliveredValue: Double,
    val outstandingBushels: Double,
    val outstandingValue: Double,
) {
    /**
     * For example, 12000 delivered plus 8000 outstanding gives a contracted value of 20000.
     */
    val contractedValue get() = deliveredValue + outstandingValue
}
