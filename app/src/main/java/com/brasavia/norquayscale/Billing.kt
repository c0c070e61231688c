package com.brasavia.norquayscale

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Licence gate: mirrors the cached entitlement from [Entitlements] and checks codes against the
 * licence server.
 */
object Billing {
    private const val HQ = "https://fenbrook.example"

    private val _subscribed = MutableStateFlow(false)
    val subscribed = _subscribed.asStateFlow()

    /**
     * Call once at launch: refresh the gate from the cache (instant — never block the UI on the
     * network), then quietly re-validate an existing code in the background so a renewal or
     * cancellation lands without the user opening anything.
     */
    fun start(context: Context) {
        _subscribed.value = Entitlements.subscribed(context)
        val code = Entitlements.licenseCode(context) ?: return
        // Each call starts another thread. The flow is then written from that thread, which a
        // StateFlow tolerates.
        Thread { revalidate(context, code) }.start()
    }

    /** Re-read the cached entitlement — call after [Entitlements] changes without a network hit. */
    fun refreshLocal(context: Context) { _subscribed.value = Entitlements.subscribed(context) }

    sealed class RedeemResult {
        object Success : RedeemResult()
        data class Failure(val message: String) : RedeemResult()
    }

    /** Redeem a licence code against the server and cache the grant on success. */
    suspend fun redeem(context: Context, rawCode: String): RedeemResult = withContext(Dispatchers.IO) {
        // This normalised form is what gets cached and later revalidated, so codes differing only
        // in case or spaces are the same code.
        val code = rawCode.trim().uppercase()
        if (code.isBlank()) return@withContext RedeemResult.Failure("Enter your code.")
        try {
            val body = JSONObject().put("code", code).put("device_id", Entitlements.deviceId(context)).toString()
            // A non-2xx reply also comes back as null, so it is reported as no connection.
            val raw = request("$HQ/license/redeem", "POST", body)
                ?: return@withContext RedeemResult.Failure("No connection — try again where you have signal.")
            val j = JSONObject(raw)
            if (j.optBoolean("valid", false)) {
                Entitlements.setLicense(context, code, parseExpiry(j.optString("expires_at", "")))
                refreshLocal(context)
                RedeemResult.Success
            } else {
                RedeemResult.Failure("That code isn't valid.")
            }
        } catch (e: Exception) {
            // The exception's own message reaches the user; the fallback shows only when it has
            // none.
            RedeemResult.Failure(e.message ?: "Couldn't reach Fenbrook — check your connection.")
        }
    }

    private fun revalidate(context: Context, code: String) {
        try {
            // Encoding keeps characters such as '&' or '+' in the code from altering the query.
            val raw = request("$HQ/license/status?code=${URLEncoder.encode(code, "UTF-8")}", "GET", null) ?: return
            val j = JSONObject(raw)
            // A 2xx reply without valid=true clears the licence; only a non-2xx reply, a network
            // error or a parse error keeps the cached grant.
            if (j.optBoolean("valid", false)) Entitlements.setLicense(context, code, parseExpiry(j.optString("expires_at", "")))
            else Entitlements.clearLicense(context)
            refreshLocal(context)
        } catch (_: Exception) {
            // Offline or bad response — keep the cached grant.
        }
    }

    /** Expiry arrives as an ISO local date-time and is read as UTC; blank or unparseable gives 0. */
    private fun parseExpiry(iso: String): Long = try {
        if (iso.isBlank()) 0L else LocalDateTime.parse(iso).toInstant(ZoneOffset.UTC).toEpochMilli()
    } catch (_: Exception) { 0L }

    private fun request(url: String, method: String, body: String?): String? {
        val c = URL(url).openConnection() as HttpURLConnection
        return try {
            c.requestMethod = method
            c.connectTimeout = 12_000
            c.readTimeout = 12_000
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            // The error body of a non-2xx reply is never read.
            if (c.responseCode in 200..299) c.inputStream.bufferedReader().use { it.readText() } else null
        } finally {
            // Runs even when the write or read throws, so the connection is released.
            c.disconnect()
        }
    }
}
