package com.brasavia.norquayscale

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Subscription, license, debug-unlock and free-tier load limit state,
 * kept in the app's private shared preferences.
 */
object Entitlements {
    private const val FILE = "norquay-entitlements"
    private const val KEY_SUBBED = "subscribed"
    private const val KEY_FARM_SUBBED = "farm_subscribed"
    private const val KEY_LICENSE = "license_code"
    private const val KEY_LICENSE_EXP = "license_expires"
    private const val KEY_DEVICE = "device_id"
    private const val KEY_DEBUG = "debug_unlock"
    private const val KEY_SCAN_DAY = "scan_day"
    private const val KEY_SCAN_COUNT = "scan_count"

    private fun prefs(context: Context) =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** This device's own subscription, valid until the license expiry. */
    fun ownSubscribed(context: Context): Boolean {
        val p = prefs(context)
        // Without the flag, a stored expiry is never consulted.
        if (!p.getBoolean(KEY_SUBBED, false)) return false
        val exp = p.getLong(KEY_LICENSE_EXP, 0L)
        return exp == 0L || System.currentTimeMillis() < exp   // 0 = non-expiring
    }

    /** Full paid access = own subscription OR the shared farm subscription. */
    fun subscribed(context: Context): Boolean =
        ownSubscribed(context) || prefs(context).getBoolean(KEY_FARM_SUBBED, false)

    fun setSubscribed(context: Context, value: Boolean) {
        // Leaves any stored expiry in place, so a past one still denies ownSubscribed.
        prefs(context).edit().putBoolean(KEY_SUBBED, value).apply()
    }

    /** Mirror of the shared farm team's subscription. */
    fun setFarmSubscribed(context: Context, value: Boolean) {
        // No expiry applies to this flag; it grants access until set false.
        prefs(context).edit().putBoolean(KEY_FARM_SUBBED, value).apply()
    }

    fun setLicense(context: Context, code: String, expiresEpochMs: Long) {
        // Storing a license also turns the own subscription on, with its expiry.
        prefs(context).edit().putString(KEY_LICENSE, code)
            .putLong(KEY_LICENSE_EXP, expiresEpochMs).putBoolean(KEY_SUBBED, true).apply()
    }

    fun clearLicense(context: Context) {
        // Drops code and expiry and turns the own subscription off.
        prefs(context).edit().remove(KEY_LICENSE).remove(KEY_LICENSE_EXP)
            .putBoolean(KEY_SUBBED, false).apply()
    }

    fun licenseCode(context: Context): String? = prefs(context).getString(KEY_LICENSE, null)

    /** Stable per-install id, created on first use. */
    fun deviceId(context: Context): String? {
        val p = prefs(context)
        // Never null here: a missing id is generated, saved asynchronously and returned at once.
        return p.getString(KEY_DEVICE, null) ?: run {
            val fresh = UUID.randomUUID().toString()
            p.edit().putString(KEY_DEVICE, fresh).apply()
            fresh
        }
    }

    fun setDebugUnlock(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_DEBUG, value).apply()
    }

    /** Locked unless switched on. */
    fun debugUnlock(context: Context): Boolean =
        prefs(context).getBoolean(KEY_DEBUG, false)

    // ── FREE-tier rate limit: one +Load per local day ───────────────────────
    private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.CANADA).format(Date())

    /** Scan loads captured today (resets each new day). */
    fun scansToday(context: Context): Int {
        val p = prefs(context)
        // A count stored under an earlier day reads as zero without being overwritten.
        return if (p.getString(KEY_SCAN_DAY, "") == today()) p.getInt(KEY_SCAN_COUNT, 0) else 0
    }

    /** May this capture add another load right now? Subscribers always; free users one load a day. */
    fun canAddLoadToday(context: Context): Boolean =
        subscribed(context) || scansToday(context) < 1

    /** Call whenever a new scan load is actually added. */
    fun recordLoad(context: Context) {
        val p = prefs(context)
        // On a new day the count restarts at 1 and the old day is replaced.
        val sameDay = p.getString(KEY_SCAN_DAY, "") == today()
        val next = (if (sameDay) p.getInt(KEY_SCAN_COUNT, 0) else 0) + 1
        p.edit().putString(KEY_SCAN_DAY, today()).putInt(KEY_SCAN_COUNT, next).apply()
    }
}
