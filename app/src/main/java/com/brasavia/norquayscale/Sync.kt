/*
 * Converts synced records to and from flat JSON objects with org.json. Each encoder writes one key
 * per record property and returns the object as a string. Each decoder takes an already parsed
 * JSONObject and reads through opt getters with defaults, so absent keys fall back to zero, false
 * or an empty string instead of throwing. Keys in an encoder match the keys its decoder reads, so
 * a record survives a round trip. Tickets, bins, contracts and transfers have decoders here but no
 * encoders.
 */
package com.brasavia.norquayscale

import org.json.JSONObject

/** JSON encoding and decoding of synced records. */

internal fun rateJson(r: CommodityRate) = JSONObject()
    .put("commodity", r.commodity).put("payPerBushel", r.payPerBushel).put("kgPerBushel", r.kgPerBushel).toString()

/**
 * A missing number decodes as 0.0 and a missing string as an empty string, so a partial payload
 * still builds a record.
 */
internal fun rateFrom(o: JSONObject) = CommodityRate(
    commodity = o.optString("commodity"),
    payPerBushel = o.optDouble("payPerBushel", 0.0),
    kgPerBushel = o.optDouble("kgPerBushel", 0.0),
)

/**
 * Writes the same four keys that costFrom reads, so the id travels with the line and survives a
 * round trip.
 */
internal fun costJson(c: CostLine) = JSONObject()
    .put("id", c.id).put("commodity", c.commodity).put("label", c.label).put("perBushel", c.perBushel).toString()

/**
 * A missing id decodes as 0 rather than failing.
 */
internal fun costFrom(o: JSONObject) = CostLine(
    id = o.optLong("id"), commodity = o.optString("commodity"), label = o.optString("label"),
    perBushel = o.optDouble("perBushel", 0.0),
)

/**
 * Boundary, colour and notes go out as plain string values, exactly as stored, with no parsing or
 * checking of their content.
 */
internal fun fieldJson(f: Field) = JSONObject()
    .put("id", f.id).put("name", f.name).put("code", f.code).put("commodity", f.commodity)
    .put("acres", f.acres).put("boundary", f.boundary).put("colorHex", f.colorHex).put("notes", f.notes)
    .toString()

/**
 * Unlike costFrom and elevatorFrom, a missing acres value becomes 0.0 and any missing text becomes
 * an empty string, so a field always decodes, even from an empty object.
 */
internal fun fieldFrom(o: JSONObject) = Field(
    id = o.optLong("id"), name = o.optString("name"), code = o.optString("code"),
    commodity = o.optString("commodity"), acres = o.optDouble("acres", 0.0),
    boundary = o.optString("boundary"), colorHex = o.optString("colorHex"), notes = o.optString("notes"),
)

/**
 * JSONObject.put rejects a NaN or infinite double with a JSONException, so an elevator with such a
 * latitude, longitude or distance cannot be encoded.
 */
internal fun elevatorJson(e: Elevator) = JSONObject()
    .put("id", e.id).put("name", e.name).put("address", e.address)
    .put("latitude", e.latitude).put("longitude", e.longitude)
    .put("distanceKm", e.distanceKm).put("notes", e.notes).toString()

/**
 * A missing coordinate decodes as 0.0, which looks the same as a real zero latitude or longitude.
 */
internal fun elevatorFrom(o: JSONObject) = Elevator(
    id = o.optLong("id"), name = o.optString("name"), address = o.optString("address"),
    latitude = o.optDouble("latitude", 0.0), longitude = o.optDouble("longitude", 0.0),
    distanceKm = o.optDouble("distanceKm", 0.0), notes = o.optString("notes"),
)

/**
 * The operation is linked to its field only by fieldName, the same key that fieldOpFrom reads
 * back.
 */
internal fun fieldOpJson(op: FieldOp) = JSONObject()
    .put("id", op.id).put("fieldName", op.fieldName).put("kind", op.kind)
    .put("dateText", op.dateText).put("acres", op.acres).put("cost", op.cost)
    .put("notes", op.notes).toString()

/**
 * The operation points at its field by fieldName, not by the field's id.
 */
internal fun fieldOpFrom(o: JSONObject) = FieldOp(
    id = o.optLong("id"), fieldName = o.optString("fieldName"), kind = o.optString("kind"),
    dateText = o.optString("dateText"), acres = o.optDouble("acres", 0.0),
    cost = o.optDouble("cost", 0.0), notes = o.optString("notes"),
)

/**
 * Lines are put as the record's own string, so they arrive as one string value and not as a nested
 * array; invoiceFrom relies on this when it reads them with optString.
 */
internal fun invoiceJson(inv: Invoice) = JSONObject()
    .put("id", inv.id).put("number", inv.number).put("customer", inv.customer)
    .put("customerAddress", inv.customerAddress).put("dateText", inv.dateText)
    .put("basis", inv.basis).put("rate", inv.rate).put("notes", inv.notes)
    .put("paid", inv.paid).put("lines", inv.lines).put("createdAt", inv.createdAt).toString()

/**
 * Lines travel as a JSON string, not a nested array; blank or missing lines become "[]". A missing
 * paid flag reads as false.
 */
internal fun invoiceFrom(o: JSONObject) = Invoice(
    id = o.optLong("id"), number = o.optString("number"), customer = o.optString("customer"),
    customerAddress = o.optString("customerAddress"), dateText = o.optString("dateText"),
    basis = o.optString("basis"), rate = o.optDouble("rate", 0.0), notes = o.optString("notes"),
    paid = o.optBoolean("paid"), lines = o.optString("lines").ifBlank { "[]" },
    createdAt = o.optLong("createdAt"),
)

/**
 * A missing or null photoPath reads as null.
 */
internal fun ticketFrom(o: JSONObject) = Ticket(
    id = o.optLong("id"), ticketNumber = o.optString("ticketNumber"), dateText = o.optString("dateText"),
    commodity = o.optString("commodity"), driver = o.optString("driver"), truckId = o.optString("truckId"),
    fromLocation = o.optString("fromLocation"), toLocation = o.optString("toLocation"),
    grossKg = o.optDouble("grossKg", 0.0), tareKg = o.optDouble("tareKg", 0.0), netKg = o.optDouble("netKg", 0.0),
    contractId = o.optLong("contractId"), fieldName = o.optString("fieldName"),
    photoPath = if (o.isNull("photoPath")) null else o.optString("photoPath"), notes = o.optString("notes"),
    createdAt = o.optLong("createdAt"),
)

/**
 * Position defaults to 0.5 rather than 0, then narrows to Float; for example, a bin with no x or y
 * decodes to x = 0.5f and y = 0.5f.
 */
internal fun binFrom(o: JSONObject) = Bin(
    id = o.optLong("id"), name = o.optString("name"), location = o.optString("location"),
    commodity = o.optString("commodity"), capacityBushels = o.optDouble("capacityBushels", 0.0),
    startingBushels = o.optDouble("startingBushels", 0.0), colonyBushels = o.optDouble("colonyBushels", 0.0),
    x = o.optDouble("x", 0.5).toFloat(), y = o.optDouble("y", 0.5).toFloat(), notes = o.optString("notes"),
)

/**
 * A missing binId reads as 0 and a missing delivered flag as false, so a contract without those
 * keys decodes as undelivered.
 */
internal fun contractFrom(o: JSONObject) = Contract(
    id = o.optLong("id"), binId = o.optLong("binId"), contractor = o.optString("contractor"),
    bushels = o.optDouble("bushels", 0.0), pricePerBushel = o.optDouble("pricePerBushel", 0.0),
    delivered = o.optBoolean("delivered"), notes = o.optString("notes"),
)

/**
 * A missing bushels value decodes as 0.0 and a missing binId as 0, so a partial transfer still
 * builds a record.
 */
internal fun transferFrom(o: JSONObject) = Transfer(
    id = o.optLong("id"), binId = o.optLong("binId"), destination = o.optString("destination"),
    bushels = o.optDouble("bushels", 0.0), dateText = o.optString("dateText"), notes = o.optString("notes"),
)
