package com.brasavia.norquayscale

/**
 * The whole persisted dataset in one portable value, for backing up and restoring.
 */
data class BackupData(
    val tickets: List<Ticket> = emptyList(),
    val bins: List<Bin> = emptyList(),
    val contracts: List<Contract> = emptyList(),
    val transfers: List<Transfer> = emptyList(),
    val rates: List<CommodityRate> = emptyList(),
    val costs: List<CostLine> = emptyList(),
    val fields: List<Field> = emptyList(),
    val fieldOps: List<FieldOp> = emptyList(),
    val invoices: List<Invoice> = emptyList(),
) {
    /**
     * True only when all nine lists are empty, so a backup holding nothing but rates or costs
     * still counts as non-empty.
     */
    val isEmpty: Boolean
        get() = tickets.isEmpty() && bins.isEmpty() && contracts.isEmpty() && transfers.isEmpty() &&
            rates.isEmpty() && costs.isEmpty() && fields.isEmpty() && fieldOps.isEmpty() && invoices.isEmpty()

    /** Human summary, e.g. "12 loads, 4 bins, 2 contracts, 1 transfers". */
    val summary: String
        get() = buildString {
            // Counts only four lists, so a backup of costs alone reads as all zeros.
            append("${tickets.size} loads, ${bins.size} bins, ${contracts.size} contracts, ${transfers.size} transfers")
        }
}
