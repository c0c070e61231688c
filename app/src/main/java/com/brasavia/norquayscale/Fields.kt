/*
 * Totals loads, bushels, net kilograms and operation costs per field, and lists the fields that
 * fed a bin, matching names trimmed and case-insensitively.
 */
package com.brasavia.norquayscale

/**
 * A blank ticket field name never matches, even against a blank field name.
 */
private fun Ticket.matchesField(name: String): Boolean =
    fieldName.isNotBlank() && fieldName.trim().equals(name.trim(), ignoreCase = true)

fun Field.harvestFrom(tickets: List<Ticket>, ops: List<FieldOp>, sheet: RateSheet): FieldHarvest {
    val mine = tickets.filter { it.matchesField(name) }
    return FieldHarvest(
        fieldInfo = this,
        loads = mine.size,
        bushels = mine.sumOf { sheet.bushels(it) },
        netKg = mine.sumOf { it.netKg },
        opCost = ops.filter { it.fieldName.isNotBlank() && it.fieldName.trim().equals(name.trim(), ignoreCase = true) }.sumOf { it.cost },
    )
}

/**
 * Keeps the first spelling seen for each name, ignoring case.
 */
fun Bin.fieldsInIt(tickets: List<Ticket>): List<String> =
    tickets
        .filter { it.toLocation.trim().equals(name.trim(), ignoreCase = true) && it.fieldName.isNotBlank() }
        .map { it.fieldName.trim() }
        .distinctBy { it.lowercase() }
