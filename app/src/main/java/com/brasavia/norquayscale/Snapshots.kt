package com.brasavia.norquayscale

import org.json.JSONObject

/** Every column of a row as JSON text, and back; keys are the property names, id included. */
object Snapshots {
    fun of(t: Ticket): String = JSONObject()
        .put("id", t.id).put("ticketNumber", t.ticketNumber).put("dateText", t.dateText)
        .put("commodity", t.commodity).put("driver", t.driver).put("truckId", t.truckId)
        .put("fromLocation", t.fromLocation).put("toLocation", t.toLocation)
        .put("grossKg", t.grossKg).put("tareKg", t.tareKg).put("netKg", t.netKg)
        .put("contractId", t.contractId).put("fieldName", t.fieldName)
        .put("photoPath", t.photoPath ?: JSONObject.NULL).put("notes", t.notes)
        .put("createdAt", t.createdAt).toString()

    fun of(b: Bin): String = JSONObject()
        .put("id", b.id).put("name", b.name).put("location", b.location).put("commodity", b.commodity)
        .put("capacityBushels", b.capacityBushels).put("startingBushels", b.startingBushels)
        .put("colonyBushels", b.colonyBushels).put("x", b.x.toDouble()).put("y", b.y.toDouble())
        .put("notes", b.notes).toString()

    fun of(c: Contract): String = JSONObject()
        .put("id", c.id).put("binId", c.binId).put("contractor", c.contractor).put("bushels", c.bushels)
        .put("pricePerBushel", c.pricePerBushel).put("delivered", c.delivered).put("notes", c.notes)
        .toString()

    fun of(t: Transfer): String = JSONObject()
        .put("id", t.id).put("binId", t.binId).put("destination", t.destination)
        .put("bushels", t.bushels).put("dateText", t.dateText).put("notes", t.notes).toString()

    fun ticket(s: String): Ticket = ticketFrom(JSONObject(s))
    fun bin(s: String): Bin = binFrom(JSONObject(s))
    fun contract(s: String): Contract = contractFrom(JSONObject(s))
    fun transfer(s: String): Transfer = transferFrom(JSONObject(s))
}
