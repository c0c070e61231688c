// Stand-in for OpenWeather's current weather and 5-day / 3-hour forecast API, which can't be reached
// here. A JDK HttpServer on 127.0.0.1 answers /data/2.5/weather and /data/2.5/forecast in
// OpenWeather's JSON shape, with figures worked out from the request's lat, lon and units and the
// time of the request, and refuses a blank or wrong appid with 401 as OpenWeather does.
package openweather

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/** Answers only requests carrying [key] as appid; [baseUrl] goes where OpenWeather's address would. */
class OpenWeatherStandIn(private val key: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/data/2.5/") { answer(it) }
        start()
    }
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    private fun answer(ex: HttpExchange) {
        val q = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val lat = q["lat"]?.toDoubleOrNull()
        val lon = q["lon"]?.toDoubleOrNull()
        val (code, body) = when {
            q["appid"].isNullOrBlank() || q["appid"] != key -> 401 to JSONObject().put("cod", 401)
                .put("message", "Invalid API key.")
            lat == null || lon == null -> 400 to JSONObject().put("cod", "400").put("message", "Nothing to geocode")
            ex.requestURI.path == "/data/2.5/weather" -> 200 to current(lat, lon, q["units"])
            ex.requestURI.path == "/data/2.5/forecast" -> 200 to forecast(lat, lon, q["units"])
            else -> 404 to JSONObject().put("cod", "404").put("message", "Internal error")
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    // A made-up but steady climate: colder toward the poles, warmest mid-afternoon local solar time,
    // and rain that comes and goes by place and 3-hour slot.
    private fun tempC(lat: Double, lon: Double, t: Long): Double {
        val solarHour = (t % 86_400) / 3600.0 + lon / 15
        return 28 - 0.6 * abs(lat) + 6 * sin(Math.toRadians((solarHour - 9) * 15))
    }
    private fun rainMm(lat: Double, lon: Double, slot: Long): Double =
        round2((2.4 * sin(Math.toRadians(lat * 7 + lon * 3 + slot * 40)) - 0.8).coerceAtLeast(0.0))
    private fun humidity(lat: Double, lon: Double) = (55 + 30 * cos(Math.toRadians(lat * 3 + lon))).roundToInt()
    private fun windMs(lat: Double, lon: Double) = round2(2 + abs(sin(Math.toRadians(lat + lon))) * 8)

    private fun temp(c: Double, units: String?) = round2(when (units) {
        "metric" -> c
        "imperial" -> c * 9 / 5 + 32
        else -> c + 273.15
    })
    private fun speed(ms: Double, units: String?) = if (units == "imperial") round2(ms * 2.2369) else ms
    private fun round2(v: Double) = (v * 100).roundToInt() / 100.0

    private fun conditions(rain: Double, humidity: Int): JSONArray = JSONArray().put(when {
        rain >= 1.0 -> JSONObject().put("id", 501).put("main", "Rain").put("description", "moderate rain").put("icon", "10d")
        rain > 0 -> JSONObject().put("id", 500).put("main", "Rain").put("description", "light rain").put("icon", "10d")
        humidity > 70 -> JSONObject().put("id", 804).put("main", "Clouds").put("description", "overcast clouds").put("icon", "04d")
        humidity > 50 -> JSONObject().put("id", 802).put("main", "Clouds").put("description", "scattered clouds").put("icon", "03d")
        else -> JSONObject().put("id", 800).put("main", "Clear").put("description", "clear sky").put("icon", "01d")
    })

    /**
     * Pressure is always 1013, and feels_like, temp_min and temp_max are fixed offsets of 1 and
     * 1.5 °C from temp; OpenWeather reports these as measured values.
     */
    private fun main(c: Double, humidity: Int, units: String?) = JSONObject()
        .put("temp", temp(c, units)).put("feels_like", temp(c - 1, units))
        .put("temp_min", temp(c - 1.5, units)).put("temp_max", temp(c + 1.5, units))
        .put("pressure", 1013).put("humidity", humidity)

    private fun current(lat: Double, lon: Double, units: String?): JSONObject {
        val now = Instant.now().epochSecond
        val rain = rainMm(lat, lon, now / 10_800)
        val h = humidity(lat, lon)
        // The timezone here is longitude ÷ 15 rounded to whole hours; OpenWeather gives the
        // place's real UTC offset in seconds.
        return JSONObject().put("coord", JSONObject().put("lon", lon).put("lat", lat))
            .put("weather", conditions(rain, h)).put("base", "stations")
            .put("main", main(tempC(lat, lon, now), h, units)).put("visibility", 10_000)
            .put("wind", JSONObject().put("speed", speed(windMs(lat, lon), units)).put("deg", ((lon + 180) * 2).roundToInt() % 360))
            .put("clouds", JSONObject().put("all", h)).apply { if (rain > 0) put("rain", JSONObject().put("1h", round2(rain / 3))) }
            .put("dt", now).put("timezone", (lon / 15).roundToInt() * 3600).put("id", 0).put("name", "").put("cod", 200)
    }

    private fun forecast(lat: Double, lon: Double, units: String?): JSONObject {
        val first = Instant.now().epochSecond / 10_800 + 1
        val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)
        val list = JSONArray()
        for (slot in first until first + 40) {
            val t = slot * 10_800
            val rain = rainMm(lat, lon, slot)
            val h = humidity(lat, lon)
            // Here pop is only 0 or 1, following whether rain is shown; OpenWeather's pop is a
            // probability that can fall anywhere between them.
            list.put(JSONObject().put("dt", t).put("main", main(tempC(lat, lon, t), h, units))
                .put("weather", conditions(rain, h)).put("clouds", JSONObject().put("all", h))
                .put("wind", JSONObject().put("speed", speed(windMs(lat, lon), units)))
                .put("visibility", 10_000).put("pop", if (rain > 0) 1.0 else 0.0)
                .apply { if (rain > 0) put("rain", JSONObject().put("3h", rain)) }
                .put("dt_txt", stamp.format(Instant.ofEpochSecond(t))))
        }
        return JSONObject().put("cod", "200").put("message", 0).put("cnt", list.length()).put("list", list)
            .put("city", JSONObject().put("id", 0).put("name", "").put("coord", JSONObject().put("lat", lat).put("lon", lon))
                .put("timezone", (lon / 15).roundToInt() * 3600))
    }
}
