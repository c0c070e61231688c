/*
 * Builds an invoice from JSON, zeroes its id, inserts it, and returns the insert's Long.
 */
package com.brasavia.norquayscale

import org.json.JSONObject

private suspend fun SyncEngine.insertInvoiceAsNew(p: JSONObject): Long {
    return db.invoices().insert(invoiceFrom(p).copy(id = 0)) }
