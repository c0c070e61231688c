/*
 * Reads and writes the app's settings in one private SharedPreferences file, and each accessor
 * opens that file again instead of caching it. Setters commit with apply(), so the disk write is
 * asynchronous but later reads in the same process see the new value. Numbers such as coordinates,
 * fuel figures and rates are stored as text and parsed on read, with 0.0 when the text is empty or
 * not a number. Enums are stored by constant name. Farm sync fields are written together by
 * saveFarm and cleared together by leaveFarm.
 */
package com.brasavia.norquayscale

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * App-level settings. The Gemini API key and model live here (you can change them in Settings).
 */
object Prefs {
    /**
     * Every accessor uses this one file name, so changing it leaves all saved settings behind in
     * the old file.
     */
    private const val FILE = "norquay-scale-prefs"
    private const val KEY_API = "gemini_api_key"
    private const val KEY_MODEL = "gemini_model"

    /**
     * Returns an empty string when no key has been stored.
     */
    fun apiKey(context: Context): String =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_API, "") ?: ""

    fun setApiKey(context: Context, value: String) {
        // Trimming keeps pasted spaces or newlines out of the stored key.
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY_API, value.trim()).apply()
    }

    /**
     * A blank stored value falls back to the built-in model name as well, so setModel("  ") trims
     * to "" and reads back as the default.
     */
    fun model(context: Context): String =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getString(KEY_MODEL, "gemini-2.5-flash")
            ?.ifBlank { "gemini-2.5-flash" } ?: "gemini-2.5-flash"

    fun setModel(context: Context, value: String) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY_MODEL, value.trim()).apply()
    }

    // ---- Scan engine ----
    private const val KEY_ENGINE = "scan_engine"

    /**
     * Passes null when the engine has never been set, which leaves the fallback choice to
     * ScanEngine.fromStored.
     */
    fun engine(context: Context): ScanEngine =
        ScanEngine.fromStored(context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_ENGINE, null))

    fun setEngine(context: Context, value: ScanEngine) {
        // Only the constant name is saved, so renaming a ScanEngine constant changes what existing
        // installs pass to fromStored.
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY_ENGINE, value.name).apply()
    }

    // ---- Farm settings (weather + fuel + map) ----
    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Coordinates are text written by setFarm, and an unset or unparsable value reads as 0.0,
     * which is the same as a real zero coordinate.
     */
    fun farmLatitude(context: Context): Double = prefs(context).getString("farm_latitude", "")?.toDoubleOrNull() ?: 0.0
    fun farmLongitude(context: Context): Double = prefs(context).getString("farm_longitude", "")?.toDoubleOrNull() ?: 0.0

    fun weatherKey(context: Context): String = prefs(context).getString("openweather_key", "") ?: ""
    fun setWeatherKey(context: Context, value: String) { prefs(context).edit().putString("openweather_key", value.trim()).apply() }

    /** Farm location, kept in decimal degrees + an address for display. */
    fun farmAddress(context: Context): String = prefs(context).getString("farm_address", "") ?: ""
    fun setFarm(context: Context, latitude: Double, longitude: Double, address: String) {
        prefs(context).edit()
            .putString("farm_latitude", latitude.toString())
            .putString("farm_longitude", longitude.toString())
            .putString("farm_address", address)
            .apply()
    }

    /** Fuel burn as a single number; its unit is in [consumptionUnits]. */
    fun consumption(context: Context): Double = prefs(context).getString("fuel_consumption", "")?.toDoubleOrNull() ?: 0.0
    /**
     * Stores the raw trimmed text, so input that is not a number, such as "abc", reads back from
     * consumption() as 0.0.
     */
    fun setConsumption(context: Context, value: String) { prefs(context).edit().putString("fuel_consumption", value.trim()).apply() }

    fun consumptionUnits(context: Context): Consumption {
        val stored = prefs(context).getString("fuel_consumption_units", null)
        // A missing value makes !! throw and an unknown name makes valueOf throw. runCatching
        // turns both cases into the LITRES_PER_100KM default.
        return runCatching { Consumption.valueOf(stored!!) }
            .getOrDefault(Consumption.LITRES_PER_100KM)
    }
    fun setConsumptionUnits(context: Context, units: Consumption) { prefs(context).edit().putString("fuel_consumption_units", units.name).apply() }

    fun mapboxToken(context: Context): String = prefs(context).getString("mapbox_token", "") ?: ""
    fun setMapboxToken(context: Context, value: String) { prefs(context).edit().putString("mapbox_token", value.trim()).apply() }

    fun fuelPrice(context: Context): Double = prefs(context).getString("fuel_price", "")?.toDoubleOrNull() ?: 0.0
    fun setFuelPrice(context: Context, value: String) { prefs(context).edit().putString("fuel_price", value.trim()).apply() }

    /**
     * Defaults to false, so a fresh install reports the yard as not yet seeded.
     */
    fun yardSeeded(context: Context): Boolean = context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean("yard_seeded", false)
    fun setYardSeeded(context: Context, value: Boolean) { context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean("yard_seeded", value).apply() }

    fun fieldsSeeded(context: Context): Boolean = context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean("fields_seeded", false)
    fun setFieldsSeeded(context: Context, value: Boolean) { context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean("fields_seeded", value).apply() }

    // ---- Alert toggles ----
    private const val KEY_FLAG_UNALLOCATED = "flag_unallocated_loads"
    private const val KEY_FLAG_MISSING = "flag_missing_tickets"

    /**
     * The defaults differ: the unallocated-load alert is on until turned off, while the
     * missing-ticket alert below is off until turned on.
     */
    fun flagUnallocated(context: Context): Boolean =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(KEY_FLAG_UNALLOCATED, true)
    fun setFlagUnallocated(context: Context, value: Boolean) { context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(KEY_FLAG_UNALLOCATED, value).apply() }

    fun flagMissingTickets(context: Context): Boolean =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(KEY_FLAG_MISSING, false)
    fun setFlagMissingTickets(context: Context, value: Boolean) { context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(KEY_FLAG_MISSING, value).apply() }

    // ---- Crop colors (commodity → hex) ----
    // Stored as a JSON object so commodity names with any characters survive intact.
    fun cropColors(context: Context): Map<String, String> {
        val raw = prefs(context).getString("crop_colors", "") ?: ""
        // An empty value skips JSON parsing.
        if (raw.isBlank()) return emptyMap()
        // Malformed JSON gives an empty map instead of throwing.
        return runCatching {
            val o = JSONObject(raw)
            // optString turns each value into text, and entries whose text is blank are dropped.
            o.keys().asSequence().associateWith { o.optString(it) }.filterValues { it.isNotBlank() }
        }.getOrDefault(emptyMap())
    }
    fun setCropColor(context: Context, commodity: String, hex: String) {
        // Rewrites the whole map. If the stored JSON fails to parse, cropColors returns empty and
        // only the new entry survives this write.
        val map = cropColors(context).toMutableMap()
        // Keys are trimmed and lowercased, so " Canola " and "canola" share one colour, and
        // lookups must normalise the same way. The hex value is stored as given.
        map[commodity.trim().lowercase()] = hex
        val o = JSONObject()
        map.forEach { (k, v) -> o.put(k, v) }
        prefs(context).edit().putString("crop_colors", o.toString()).apply()
    }

    // ---- Storage tile position (fraction of width/height) ----
    fun storageTileX(context: Context): Float = prefs(context).getFloat("storage_tile_x", 0.72f)
    /**
     * The defaults are fractions of the canvas, 0.72 of the width and 0.04 of the height.
     */
    fun storageTileY(context: Context): Float = prefs(context).getFloat("storage_tile_y", 0.04f)
    /**
     * Both coordinates are written in a single edit.
     */
    fun setStorageTilePos(context: Context, x: Float, y: Float) {
        prefs(context).edit().putFloat("storage_tile_x", x).putFloat("storage_tile_y", y).apply()
    }

    fun defaultRate(context: Context): Double =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString("default_rate_per_tonne", "")?.toDoubleOrNull() ?: 0.0
    fun setDefaultRate(context: Context, value: String) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString("default_rate_per_tonne", value.trim()).apply()
    }

    // ---- Cloud sync -------------------------------------------------------------
    // The backend URL falls back to DEFAULT_SYNC_URL when unset or blank. The farm token
    // and codes are written by saveFarm from a session, not typed by hand.

    private const val DEFAULT_SYNC_URL = "https://api.scalesync.example"

    /**
     * A missing or blank value falls back to DEFAULT_SYNC_URL, so setSyncUrl("") returns to the
     * default backend.
     */
    fun syncUrl(context: Context): String = prefs(context).getString("sync_url", "")?.ifBlank { DEFAULT_SYNC_URL } ?: DEFAULT_SYNC_URL
    fun setSyncUrl(context: Context, value: String) { prefs(context).edit().putString("sync_url", value.trim()).apply() }

    fun farmToken(context: Context): String = prefs(context).getString("farm_token", "") ?: ""
    fun farmId(context: Context): String = prefs(context).getString("farm_id", "") ?: ""
    fun farmName(context: Context): String = prefs(context).getString("farm_name", "") ?: ""
    /**
     * The role reads as "owner" when it is absent or blank.
     */
    fun farmRole(context: Context): String = prefs(context).getString("farm_role", "owner")?.ifBlank { "owner" } ?: "owner"

    /** Stored invite codes by role, blanks omitted — e.g. {"owner": "...", "driver": "..."}. */
    fun inviteCodes(context: Context): Map<String, String> = buildMap {
        // Only non-blank codes are added. saveFarm stores absent codes as "", so those codes are
        // left out of the map here.
        prefs(context).getString("code_owner", "")?.takeIf { it.isNotBlank() }?.let { put("owner", it) }
        prefs(context).getString("code_manager", "")?.takeIf { it.isNotBlank() }?.let { put("manager", it) }
        prefs(context).getString("code_driver", "")?.takeIf { it.isNotBlank() }?.let { put("driver", it) }
    }

    /** Sync is considered joined once we have a farm token. */
    fun isJoined(context: Context): Boolean = farmToken(context).isNotBlank()

    /** Persist a farm session. Missing codes are stored as empty strings. */
    fun saveFarm(context: Context, session: FarmSession) {
        // Only the owner, manager and driver codes are saved, and any other role key in
        // session.codes is ignored.
        prefs(context).edit()
            .putString("farm_id", session.farmId)
            .putString("farm_token", session.token)
            .putString("farm_name", session.name)
            .putString("farm_role", session.role)
            .putString("code_owner", session.codes["owner"] ?: "")
            .putString("code_manager", session.codes["manager"] ?: "")
            .putString("code_driver", session.codes["driver"] ?: "")
            .apply()
    }

    /** Forget the farm entirely (back to offline), including the sync cursor and last-synced time. */
    fun leaveFarm(context: Context) {
        // The sync cursor and last-synced time are removed along with the farm, so the next join
        // starts from cursor 0 and reads as never synced.
        prefs(context).edit()
            .remove("farm_id").remove("farm_token").remove("farm_name").remove("farm_role")
            .remove("code_owner").remove("code_manager").remove("code_driver")
            .remove("sync_cursor").remove("last_synced")
            .apply()
    }

    /**
     * Returns 0 before the first sync and after leaveFarm.
     */
    fun syncCursor(context: Context): Long = prefs(context).getLong("sync_cursor", 0L)
    fun setSyncCursor(context: Context, value: Long) { prefs(context).edit().putLong("sync_cursor", value).apply() }

    /** Time of the most recent sync (0 = never). */
    fun lastSynced(context: Context): Long = prefs(context).getLong("last_synced", 0L)
    fun setLastSynced(context: Context, value: Long) { prefs(context).edit().putLong("last_synced", value).apply() }
}
