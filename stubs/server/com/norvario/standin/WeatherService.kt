package com.norvario.standin

import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Stand-in for the weather API (WeatherFragment, WeatherWidgetViewModel, components/WeatherWidget):
 * GET https://weather.api.example/prod/{forecastHourly,forecastDaily,alerts}?latitude=…&longitude=…
 * with an x-api-key. It answers from the content's weather/forecasts.json, {"places":[{city,
 * latitude, longitude, hourly:[…], daily:[…], alerts:[{details, beginsHours, expiresHours}]}]}: the
 * place nearest to the location sent, within [RANGE_KM]. Hour i of "hourly" is dated from the
 * current hour on, day i of "daily" from today on, and an alert's hours count from now; alerts that
 * have expired are left out. GET …/prod/radar answers a page naming the place. No place in range:
 * 404 with a message; no location: 400.
 */
class WeatherService(private val content: Content) : Service {

    override fun accepts(request: Request) =
        request.method == "GET" && request.host == HOST && request.path.removePrefix("/prod/") in ROUTES

    override fun handle(request: Request): Response {
        request.refusedWithoutKey()?.let { return it }
        val lat = request.query["latitude"]?.toDoubleOrNull()
        val lon = request.query["longitude"]?.toDoubleOrNull()
        if (lat == null || lon == null) return Response.json(400, """{"message":"latitude and longitude are required"}""")
        val places = content.text("weather/forecasts.json")?.let { Json.parseObject(it) }?.get("places") as? List<*> ?: emptyList<Any>()
        val place = places.filterIsInstance<Map<String, Any?>>()
            .map { it to distanceKm(lat, lon, number(it["latitude"]), number(it["longitude"])) }
            .filter { it.second <= RANGE_KM }
            .minByOrNull { it.second }?.first
            ?: return Response.json(404, """{"message":"No forecast for this location"}""")

        val now = Instant.now()
        val data: List<Any?> = when (request.path.removePrefix("/prod/")) {
            "forecastHourly" -> dated(place["hourly"], now.truncatedTo(ChronoUnit.HOURS).epochSecond, 3600)
            "forecastDaily" -> dated(place["daily"], now.atZone(ZoneOffset.UTC).truncatedTo(ChronoUnit.DAYS).toEpochSecond(), 86400)
            "alerts" -> (place["alerts"] as? List<*>).orEmpty().filterIsInstance<Map<String, Any?>>()
                .filter { number(it["expiresHours"]) > 0 }
                .map { alert ->
                    mapOf(
                        "details" to alert["details"],
                        "timestamps" to mapOf(
                            "beginsISO" to iso(now, number(alert["beginsHours"])),
                            "expiresISO" to iso(now, number(alert["expiresHours"]))
                        )
                    )
                }
            else -> return Response(200, radarPage(place).toByteArray(), "text/html; charset=utf-8")
        }
        return Response.json(200, Json.write(mapOf("message" to null, "data" to data)))
    }

    private fun dated(items: Any?, start: Long, step: Long): List<Any?> =
        (items as? List<*>).orEmpty().filterIsInstance<Map<String, Any?>>()
            .mapIndexed { i, item -> item + ("timestamp" to start + i * step) }

    private fun iso(now: Instant, hours: Double) =
        now.plusSeconds((hours * 3600).toLong()).truncatedTo(ChronoUnit.SECONDS).atOffset(ZoneOffset.UTC).toString()

    private fun radarPage(place: Map<String, Any?>) =
        "<html><body><h1>Radar: ${place["city"]}</h1><p>${place["latitude"]}, ${place["longitude"]}</p></body></html>"

    private fun number(value: Any?): Double = (value as? Number)?.toDouble() ?: value?.toString()?.toDoubleOrNull() ?: Double.NaN

    /** Great-circle distance in km; NaN (never in range) for a place without coordinates. */
    private fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(a))
    }

    companion object {
        private const val HOST = "weather.api.example"
        private val ROUTES = setOf("forecastHourly", "forecastDaily", "alerts", "radar")
        private const val RANGE_KM = 100.0
    }
}
