/*
 * Holds current conditions, a rain outlook and per-day rain; a default instance has ok false
 * beside zeroed readings.
 */
package com.brasavia.norquayscale

data class Weather(
    val tempC: Double = 0.0,
    val highC: Double = 0.0,
    val lowC: Double = 0.0,
    val description: String = "",
    val humidity: Int = 0,
    val windKmh: Double = 0.0,
    val forecastRainMm: Double = 0.0,
    val rainDays: Int = 0,
    val rainNext24hMm: Double = 0.0,
    val dailyRain: List<DayRain> = emptyList(),
    val ok: Boolean = false
)
