/*
 * Builds an invoice from JSON with the caller's id and inserts it alone via insertAll.
 */
package com.brasavia.norquayscale

import org.json.JSONObject

private suspend fun SyncEngine.insertInvoiceWithId(p: JSONObject, id: Long) { db.invoices().insertAll(listOf(invoiceFrom(p).copy(id = id))) }
