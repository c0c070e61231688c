package com.brasavia.norquayscale

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

object Places {

    /** Turn whatever was typed in ("Fruitvale BC") into somewhere to stand. */
    suspend fun find(context: Context, address: String): Spot? =
        withContext(Dispatchers.IO) {
            if (address.isBlank()) return@withContext null
            // Without a geocoder backend on the device there is nothing to ask.
            if (!Geocoder.isPresent()) return@withContext null
            // Geocoder errors and no match both come back as null, so callers cannot tell them
            // apart.
            runCatching {
                val hit = Geocoder(context, Locale.CANADA)
                    .getFromLocationName(address, 1)?.firstOrNull()
                    ?: return@runCatching null
                Spot(
                    latitude = hit.latitude,
                    longitude = hit.longitude,
                    // Place name, town and province without repeats; the typed
                    // text when none of them is known.
                    label = listOfNotNull(
                        hit.featureName?.takeIf { it != hit.thoroughfare },
                        hit.locality,
                        hit.adminArea,
                    ).distinct().joinToString(", ").ifBlank { address },
                )
            }.getOrNull()
        }

    /**
     * Coarse permission alone is enough.
     */
    fun canReadLocation(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Where the phone was when it was last asked. This is not that it is there now;
     * it is the newest fix any enabled provider still holds.
     */
    fun here(context: Context): Spot? {
        if (!canReadLocation(context)) return null
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return null
        // Any failure while reading providers ends as null rather than an exception.
        return runCatching {
            // Takes the newest fix by time across enabled providers; providers with no stored fix
            // drop out, and none at all gives null.
            lm.getProviders(true)
                .mapNotNull { lm.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
                ?.let { Spot(it.latitude, it.longitude, "Where the phone is now") }
        }.getOrNull()
    }
}
