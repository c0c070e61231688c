/*
 * Sends one photo of scale tickets to the Gemini generateContent endpoint and turns the JSON reply
 * into a list of ParsedTicket. readTickets runs on the IO dispatcher: it reads the API key and
 * model name from Prefs, JPEG-encodes and base64-encodes the photo, posts it with the prompt and a
 * response schema, and hands a successful body to parse. parse takes the first candidate's text,
 * reads its "tickets" array, and builds each entry through ticket. Every call reuses the one
 * OkHttp client, and failures at any stage surface as exceptions to the caller.
 */
package com.brasavia.norquayscale

import android.content.Context
import android.util.Base64

import java.io.File
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads scale tickets from a photo using Gemini.
 */
object Gemini {

    /**
     * Shared by every request; the two-minute read timeout leaves room for a slow model reply
     * after a quick connect.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * Sent as a text part after the image; its field names match the schema keys that ticket reads
     * back.
     */
    private val PROMPT = """
        You are reading a photo of grain scale tickets from a farm or elevator.

        The photo holds ONE ticket, or several laid out side by side — return one entry
        in "tickets" for each ticket you can see, in reading order. Never merge two
        tickets into one entry.

        Read the handwriting carefully: that is the part the phone cannot do on its own,
        and it is the reason you are being asked. Each ticket has BOTH handwritten
        fields and a printed scale-head slip. Rules:
        - The printed slip (inbound/outbound weigh-in) is authoritative for weights.
          Prefer the OUTBOUND block when both are present, because it carries the final
          gross/tare/net.
        - If a net weight is printed, use it verbatim. Otherwise compute gross - tare.
        - Weights are usually in kg. If the ticket says lb/lbs/pounds, convert to kg
          (1 lb = 0.45359237 kg) and note the original unit in "notes".
        - commodity: the crop, e.g. Corn, Wheat, Canola, Soybeans, Barley, Oats.
          Title-case it. Read the handwriting carefully.
        - fromLocation / toLocation: what is written on the "From:" and "To:" lines,
          verbatim (they are often abbreviations like "NQ" or a farm name).
        - driver: the "Driver:" line, often just initials.
        - ticketNumber: the pre-printed ticket number, usually large and coloured at the
          top corner.
        - truckId: the "Truck ID" printed on the scale slip. On many tickets this is the
          same as the ticket number — that is fine, report it anyway.
        - date: the date of the load in YYYY-MM-DD. The printed slip usually shows
          MM/DD/YY. If only a handwritten month/day is present and the year is unknown,
          use the printed slip's year.
        - Use "" for any text field you cannot read, and 0 for any number you cannot
          read. Never guess a weight.
    """.trimIndent()

    /**
     * Built fresh per request; marking every field required asks the model to emit all eleven keys
     * per ticket, so ticket's optX defaults only cover replies that still omit one.
     */
    private fun schema(): JSONObject = JSONObject()
        .put("type", "object")
        .put("properties", JSONObject()
            .put("tickets", JSONObject()
                .put("type", "array")
                .put("items", JSONObject()
                    .put("type", "object")
                    .put("properties", JSONObject()
                        .put("ticketNumber", JSONObject().put("type", "string"))
                        .put("date", JSONObject().put("type", "string"))
                        .put("commodity", JSONObject().put("type", "string"))
                        .put("driver", JSONObject().put("type", "string"))
                        .put("truckId", JSONObject().put("type", "string"))
                        .put("fromLocation", JSONObject().put("type", "string"))
                        .put("toLocation", JSONObject().put("type", "string"))
                        .put("grossKg", JSONObject().put("type", "number"))
                        .put("tareKg", JSONObject().put("type", "number"))
                        .put("netKg", JSONObject().put("type", "number"))
                        .put("notes", JSONObject().put("type", "string")))
                    .put("required", JSONArray(listOf(
                        "ticketNumber", "date", "commodity", "driver", "truckId",
                        "fromLocation", "toLocation", "grossKg", "tareKg", "netKg", "notes"
                    ))))))
        .put("required", JSONArray(listOf("tickets")))

    /**
     * Blocking network work happens inside withContext(Dispatchers.IO), so callers may invoke this
     * from the main thread's coroutine scope.
     */
    suspend fun readTickets(context: Context, photo: File): List<ParsedTicket> =
        withContext(Dispatchers.IO) {
            // A blank key fails with IllegalArgumentException before the photo is read or any
            // request is made.
            val key = Prefs.apiKey(context).ifBlank {
                throw IllegalArgumentException("No Gemini API key yet — add one in Settings.")
            }
            // NO_WRAP keeps the base64 on a single line, since it is embedded as one JSON string
            // value.
            val jpeg = Images.toJpegBytes(photo)
            val base64 = Base64.encodeToString(jpeg, Base64.NO_WRAP)

            // Temperature 0 with responseMimeType JSON and the schema asks for deterministic,
            // structured output rather than free text.
            val body = JSONObject()
                .put("contents", JSONArray().put(JSONObject()
                    .put("parts", JSONArray()
                        .put(JSONObject().put("inline_data", JSONObject()
                            .put("mime_type", "image/jpeg")
                            .put("data", base64)))
                        .put(JSONObject().put("text", PROMPT)))))
                .put("generationConfig", JSONObject()
                    .put("responseMimeType", "application/json")
                    .put("responseSchema", schema())
                    .put("temperature", 0))

            // The model name from Prefs is spliced into the URL path, while the key goes in a
            // header rather than the query string.
            val request = Request.Builder()
                .url("https://generativelanguage.googleapis.com/v1beta/models/${Prefs.model(context)}:generateContent")
                .header("x-goog-api-key", key)
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()

            // use closes the response body even when parsing or the error branch throws.
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // Error bodies may not be JSON or may lack error.message; then the first 300
                    // characters of the raw body become the message instead.
                    val message = runCatching {
                        JSONObject(text).getJSONObject("error").getString("message")
                    }.getOrDefault(text.take(300))
                    throw IllegalStateException("Gemini ${response.code}: $message")
                }
                parse(text)
            }
        }

    /**
     * Any malformed envelope or inner JSON throws JSONException from the constructors here,
     * alongside the explicit IllegalStateExceptions.
     */
    private fun parse(responseBody: String): List<ParsedTicket> {
        val envelope = JSONObject(responseBody)
        val candidates = envelope.optJSONArray("candidates")
        if (candidates == null || candidates.length() == 0) {
            throw IllegalStateException("Gemini returned no candidates")
        }
        // Only the first candidate is used; a candidate without content or parts is treated as an
        // empty reply.
        val parts = candidates.getJSONObject(0).optJSONObject("content")
            ?.optJSONArray("parts")
            ?: throw IllegalStateException("Gemini returned an empty response — try a clearer photo")

        // The JSON text can arrive split across several parts, so all parts are joined before
        // parsing; a part without text adds nothing.
        val raw = buildString {
            for (i in 0 until parts.length()) append(parts.getJSONObject(i).optString("text"))
        }.trim()
        if (raw.isEmpty()) throw IllegalStateException("Gemini returned an empty response — try a clearer photo")

        // A reply with no "tickets" key yields an empty list rather than an error.
        val array = JSONObject(raw).optJSONArray("tickets") ?: JSONArray()
        return (0 until array.length()).map { ticket(array.getJSONObject(it)) }
    }

    /**
     * Net fallback example: netKg 0, grossKg 38000, tareKg 14000 gives 24000; if gross or tare is
     * also 0 the net stays 0.
     */
    private fun ticket(o: JSONObject): ParsedTicket {
        val gross = o.optDouble("grossKg", 0.0).orZero()
        val tare = o.optDouble("tareKg", 0.0).orZero()
        val net = o.optDouble("netKg", 0.0).orZero()
        return ParsedTicket(
            ticketNumber = o.optString("ticketNumber"),
            date = o.optString("date"),
            commodity = o.optString("commodity"),
            driver = o.optString("driver"),
            truckId = o.optString("truckId"),
            fromLocation = o.optString("fromLocation"),
            toLocation = o.optString("toLocation"),
            grossKg = gross,
            tareKg = tare,
            // Trust a printed net; only fall back to gross - tare if it's missing.
            netKg = if (net > 0) net else if (gross > 0 && tare > 0) gross - tare else net,
            notes = o.optString("notes")
        )
    }

    /**
     * Turns NaN or infinite weights into 0 so the net comparisons and later sums stay finite.
     */
    private fun Double.orZero(): Double = if (isNaN() || isInfinite()) 0.0 else this
}
