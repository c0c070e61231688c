/*
 * Holds one invoice line and converts it to and from an org.json JSONObject, writing and reading
 * the same six keys.
 */
package com.brasavia.norquayscale

import org.json.JSONObject

data class InvoiceLine(
    val description: String,
    val dateText: String,
    val quantity: Double,
    val unit: String,
    val rate: Double,
    val amount: Double,
) {
    /**
     * org.json refuses NaN or infinite numbers and throws JSONException for them.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("description", description)
        .put("dateText", dateText)
        .put("quantity", quantity)
        .put("unit", unit)
        .put("rate", rate)
        .put("amount", amount)

    companion object {
        // Missing keys don't throw: absent text fields take optString's default, and absent
        // numbers become 0.0.
        fun from(o: JSONObject) = InvoiceLine(
            o.optString("description"),
            o.optString("dateText"),
            o.optDouble("quantity", 0.0),
            o.optString("unit"),
            o.optDouble("rate", 0.0),
            o.optDouble("amount", 0.0),
        )
    }
}
