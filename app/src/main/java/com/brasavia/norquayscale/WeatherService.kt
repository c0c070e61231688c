package com.brasavia.norquayscale

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * OpenWeather current weather and 5-day / 3-hour forecast for the farm, in metric units.
 * A failed fetch comes back with ok = false and the reason in description.
 */
object WeatherService {
    /** OpenWeather's address; a run or test points it at a local stand-in. */
    var baseUrl = "https://api.openweathermap.org"

    suspend fun fetch(key: String, lat: Double, lon: Double): Weather = withContext(Dispatchers.IO) {
        runCatching {
            require(key.isNotBlank()) { "No OpenWeather key set" }
            val now = get("weather", key, lat, lon)
            val slots = get("forecast", key, lat, lon).getJSONArray("list").let { l -> (0 until l.length()).map { l.getJSONObject(it) } }
            val rain = slots.map { it.optJSONObject("rain")?.optDouble("3h", 0.0) ?: 0.0 }
            // The first eight three-hour slots are the next 24 hours.
            val day = slots.take(8).map { it.getJSONObject("main") }
            val dailyRain = slots.indices.groupBy { slots[it].getString("dt_txt").take(10) }
                .map { (d, idx) -> DayRain(d, idx.sumOf { rain[it] }) }
            val main = now.getJSONObject("main")
            Weather(
                tempC = main.getDouble("temp"),
                highC = day.maxOfOrNull { it.getDouble("temp_max") } ?: main.getDouble("temp_max"),
                lowC = day.minOfOrNull { it.getDouble("temp_min") } ?: main.getDouble("temp_min"),
                description = now.getJSONArray("weather").getJSONObject(0).getString("description"),
                humidity = main.getInt("humidity"),
                windKmh = now.getJSONObject("wind").getDouble("speed") * 3.6,
                forecastRainMm = rain.sum(),
                rainDays = dailyRain.count { it.mm > 0 },
                rainNext24hMm = rain.take(8).sum(),
                dailyRain = dailyRain,
                ok = true,
            )
        }.getOrElse { Weather(description = "Weather unavailable: ${it.message}") }
    }

    private fun get(path: String, key: String, lat: Double, lon: Double): JSONObject {
        val c = URL("$baseUrl/data/2.5/$path?lat=$lat&lon=$lon&units=metric&appid=$key").openConnection() as HttpURLConnection
        return try {
            c.connectTimeout = 12_000
            c.readTimeout = 12_000
            check(c.responseCode in 200..299) { "HTTP ${c.responseCode}" }
            JSONObject(c.inputStream.bufferedReader().use { it.readText() })
        } finally {
            c.disconnect()
        }
    }
}
