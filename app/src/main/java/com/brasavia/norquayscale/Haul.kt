package com.brasavia.norquayscale

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Haulage estimation — distance + fuel cost per load.
 *
 * ## How the distance is worked out
 *
 * For each elevator, best-first:
 *
 *  1. A distance was entered for the elevator                      -> used as is.
 *  2. The elevator's GPS coordinates are known and a farm location is set
 *     -> great-circle (Haversine) distance between them, scaled by [ROAD_FACTOR]
 *     because roads aren't straight lines.
 *  3. Nothing                                                      -> 0.
 *
 * The Haversine formula gives the shortest distance over the earth's surface between
 * two latitude/longitude points. ROAD_FACTOR approximates how much further the
 * actual road route is than the straight line.
 *
 * ## Fuel cost
 *
 * One-way distance -> round trip (there and back) -> multiplied by the truck's
 * consumption -> litres -> multiplied by the fuel price.
 */
object Haul {

    private const val EARTH_RADIUS_KM = 6371.0

    /** Multiplier from straight-line distance to an estimated road distance. */
    const val ROAD_FACTOR = 1.25

    private const val KM_PER_MILE = 1.609344

    /** 1 imperial gallon = 4.54609 litres. */
    private const val LITRES_PER_IMPERIAL_GALLON = 4.54609

    /** Straight-line (Haversine) distance in km between two lat/lon points. */
    fun straightLineKm(fromLat: Double, fromLon: Double, toLat: Double, toLon: Double): Double {
        val dLat = Math.toRadians(toLat - fromLat)
        val dLon = Math.toRadians(toLon - fromLon)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(fromLat)) * cos(Math.toRadians(toLat)) *
                sin(dLon / 2) * sin(dLon / 2)
        // Rounding can push a slightly past 1 for points nearly opposite each other on the globe,
        // and asin would then return NaN. Clamping keeps the result defined.
        val c = 2 * asin(sqrt(a.coerceIn(0.0, 1.0)))
        return EARTH_RADIUS_KM * c
    }

    /**
     * Estimated one-way distance in km from the farm to [elevator]. Follows the
     * best-first order in the class kdoc. Returns 0 when there's no basis to guess.
     */
    fun oneWayKm(
        elevator: Elevator,
        farmLat: Double,
        farmLon: Double,
    ): Double = when {
        // An entered distance wins even when coordinates are also known.
        elevator.distanceKm > 0.0 -> elevator.distanceKm
        // A farm position of exactly 0,0 counts as "no farm location set", so it never feeds the
        // Haversine estimate.
        elevator.located && (farmLat != 0.0 || farmLon != 0.0) ->
            straightLineKm(farmLat, farmLon, elevator.latitude, elevator.longitude) * ROAD_FACTOR
        else -> 0.0
    }

    /**
     * Normalize a fuel-consumption reading to litres per 100 km. L/100km is passed
     * through; imperial MPG is converted. Returns 0 for a non-positive input,
     * which callers treat as "no figure set".
     */
    fun litresPer100Km(value: Double, units: Consumption): Double = when {
        value <= 0.0 -> 0.0
        // Every other unit is taken as imperial MPG. For example, 30 mpg gives 454.609 / (30 ×
        // 1.609344) ≈ 9.42 L/100km.
        units == Consumption.LITRES_PER_100KM -> value
        else -> (100.0 * LITRES_PER_IMPERIAL_GALLON) / (value * KM_PER_MILE)
    }

    /**
     * Estimated round-trip fuel cost. [oneWayKm] is doubled (there and
     * back), converted to litres at `litresPer100Km`, then multiplied by the
     * `pricePerLitre` (negative prices count as 0). Returns 0 if either the
     * distance or the consumption is unknown.
     */
    fun fuelCost(oneWayKm: Double, litresPer100Km: Double, pricePerLitre: Double): Double {
        val litres = litresForRoundTrip(oneWayKm, litresPer100Km)
        // Litres are never negative and the price is clamped at 0, so the cost is never negative.
        return litres * pricePerLitre.coerceAtLeast(0.0)
    }

    /** Litres burned for the round trip at `litresPer100Km` L/100km, or 0 if unknown. */
    fun litresForRoundTrip(oneWayKm: Double, litresPer100Km: Double): Double {
        // Zero or negative distance or consumption means "unknown", so the result is 0 rather than
        // a negative or made-up figure.
        if (oneWayKm <= 0.0 || litresPer100Km <= 0.0) return 0.0
        // For example, 40 km one way at 35 L/100km gives 80 km × 35 / 100 = 28 litres.
        return (oneWayKm * 2) * litresPer100Km / 100.0
    }
}
