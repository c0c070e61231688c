/*
 * Computes bin stock levels and report totals from scale tickets, contracts and transfers, with a
 * RateSheet turning net kilograms into bushels, revenue and cost. levelFrom links tickets to a bin
 * by its name and contracts to it by id, then hands received, shipped and per-contract sold
 * bushels to a BinLevel. The other extensions group ticket totals, sum transfers per destination
 * and list gaps in ticket numbers.
 */
package com.brasavia.norquayscale

// ---- Bin analytics computed from tickets + contracts ----

private fun String.matchesBin(binName: String): Boolean =
    binName.isNotBlank() && trim().equals(binName.trim(), ignoreCase = true)

/**
 * A non-blank bin commodity overrides whatever commodity the ticket itself would be converted
 * with.
 */
private fun Ticket.bushelsFor(bin: Bin, sheet: RateSheet): Double =
    if (bin.commodity.isNotBlank()) sheet.bushels(bin.commodity, netKg) else sheet.bushels(this)

fun Bin.levelFrom(
    tickets: List<Ticket>,
    contracts: List<Contract>,
    sheet: RateSheet = RateSheet(),
    transfers: List<Transfer> = emptyList(),
): BinLevel {
    val mine = contracts.filter { it.binId == id }
    val contractIds = mine.map { it.id }.toSet()
    // Names match trimmed and case-insensitively, and a blank bin name matches nothing. A ticket
    // whose from and to both name this bin counts in received and shipped alike.
    val received = tickets.filter { it.toLocation.matchesBin(name) }.sumOf { it.bushelsFor(this, sheet) }
    val shipped = tickets.filter { it.fromLocation.matchesBin(name) }.sumOf { it.bushelsFor(this, sheet) }
    val myTransfers = transfers.filter { it.binId == id }
    // Only tickets tied to this bin's contracts count, summed per contract id.
    val sold = tickets.filter { it.contractId in contractIds }
        .groupBy { it.contractId }
        .mapValues { (_, ts) -> ts.sumOf { it.bushelsFor(this, sheet) } }
    return BinLevel(this, received, shipped, mine, myTransfers, sold)
}

// Bushels transferred, summed per destination, largest first.
fun List<BinLevel>.transfersByDestination(): List<Pair<String, Double>> =
    flatMap { it.transfers }
        .groupBy { it.destination.trim().ifEmpty { "Unspecified" } }
        .map { (dest, ts) -> dest to ts.sumOf { it.bushels } }
        .sortedByDescending { it.second }

val COMMON_DESTINATIONS = listOf("Chickens", "Hogs", "Cattle", "Kitchen", "Seed", "Donation")

// Find gaps in the numeric ticket series as missing scale-ticket numbers.
fun List<Ticket>.missingTicketNumbers(limit: Int = 40): List<Int> {
    // Non-numeric numbers are skipped and duplicates collapse, so 101, 103, 106 yields gaps 102,
    // 104, 105.
    val nums = mapNotNull { it.ticketNumber.trim().toIntOrNull() }.toSortedSet()
    // With fewer than two numbers there is no range to search.
    if (nums.size < 2) return emptyList()
    val present = nums.toHashSet()
    return (nums.first()..nums.last()).filter { it !in present }.take(limit)
}

// ---- Revenue / totals aggregation ----

fun List<Ticket>.totalsBy(groupBy: GroupBy, sheet: RateSheet): List<GroupTotal> =
    groupBy { groupBy.keyOf(it) }
        .map { (k, list) -> toTotal(list, k, sheet) }
        .sortedByDescending { it.netKg }

fun List<Ticket>.grandTotal(sheet: RateSheet): GroupTotal = toTotal(this, "All loads", sheet)

/**
 * Loads counts tickets, and each other field sums its per-ticket value.
 */
private fun toTotal(list: List<Ticket>, key: String, sheet: RateSheet) = GroupTotal(
    key = key,
    loads = list.size,
    netKg = list.sumOf { it.netKg },
    bushels = list.sumOf { sheet.bushels(it) },
    revenue = list.sumOf { sheet.revenue(it) },
    cost = list.sumOf { sheet.cost(it) },
)
