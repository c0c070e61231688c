/*
 * Maps each field to its harvest from the shared tickets, field operations and rate sheet, one
 * result per field, in input order.
 */
package com.brasavia.norquayscale

class FieldHarvestsBuilder {
    fun build(
        fields: List<Field>,
        tickets: List<Ticket>,
        fieldOps: List<FieldOp>,
        sheet: RateSheet,
    ): List<FieldHarvest> {
        return fields.map { it.harvestFrom(tickets, fieldOps, sheet) }
    }
}
