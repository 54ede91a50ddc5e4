// Stand-in for the weather services WeatherRepo asks: Yandex, Gismeteo and OpenWeather. One HTTPS
// server on port 443 of a loopback address answers each service's requests in that service's JSON,
// made from the forecast file named by the system property weather.forecast (stubs/weather-forecast.json
// by default; read at each request). Surefire starts it as a run listener (pom.xml). It writes the
// hosts file (jdk.net.hosts.file) that points the services' names at it and, once, the self-signed
// key and certificate that the trust store (javax.net.ssl.trustStore) holds.
//
// Forecast file: {"keys": {"yandex": "…", "gismeteo": "…", "openweather": "…"}, "cities": [{"name":
// "Москва", "lat": 55.7558, "lon": 37.6173, "tz": 10800, "now": -2, "days": [{"min": -5.5, "max": -1,
// "sky": "snow"}, …]}]}. The days run from today in the city's time zone (tz, seconds east of UTC);
// sky is clear, partly, cloudy, rain, storm or snow; "now" is what Yandex reports as the current
// temperature. A request with another key gets 403, a place not in the file 404, and every request
// 503 while the file is missing.
package com.welmetro.app

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.LocalDate
import java.time.ZoneOffset
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

class WeatherStub : RunListener() {
    private class Sky(val yandex: String, val cloud: Int, val precip: Int, val storm: Boolean, val owm: String, val ru: String)

    private val sky = mapOf(
        "clear" to Sky("clear", 0, 0, false, "Clear", "Ясно"),
        "partly" to Sky("partly-cloudy", 1, 0, false, "Clouds", "Малооблачно"),
        "cloudy" to Sky("overcast", 3, 0, false, "Clouds", "Пасмурно"),
        "rain" to Sky("rain", 3, 1, false, "Rain", "Дождь"),
        "storm" to Sky("thunderstorm-with-rain", 3, 1, true, "Thunderstorm", "Гроза"),
        "snow" to Sky("snow", 3, 2, false, "Snow", "Снег"),
    )
    private val hosts = mapOf("api.weather.yandex.ru" to "yandex", "api.gismeteo.net" to "gismeteo",
        "api.openweathermap.org" to "openweather")

    override fun testRunStarted(description: Description?) {
        // An address of its own per test JVM (127.x.y.z from the process id), so that runs in
        // parallel on one machine each have their port 443.
        val pid = ProcessHandle.current().pid()
        val ip = InetAddress.getByAddress(byteArrayOf(127, (pid shr 16).toByte(), (pid shr 8).toByte(), pid.toByte()))
        File(System.getProperty("jdk.net.hosts.file"))
            .writeText("127.0.0.1 localhost\n${ip.hostAddress} ${hosts.keys.joinToString(" ")}\n")
        val store = File(System.getProperty("javax.net.ssl.trustStore"))
        val pass = System.getProperty("javax.net.ssl.trustStorePassword")
        if (!store.exists()) ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "weather", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=weather-stub",
            "-ext", "SAN=" + hosts.keys.joinToString(",") { "dns:$it" },
            "-keystore", store.path, "-storepass", pass).inheritIO().start().waitFor()
        val kmf = KeyManagerFactory.getInstance("SunX509")
        kmf.init(KeyStore.getInstance(store, pass.toCharArray()), pass.toCharArray())
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        // The JDK's TLS sets up its named groups once, at the first engine: do it now, before Robolectric
        // puts Conscrypt first among the security providers (JDK's set-up fails on it then).
        ssl.createSSLEngine()
        HttpsServer.create(InetSocketAddress(ip, 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { ex -> try { reply(ex) } finally { ex.close() } }
            start()
        }
    }

    private fun reply(ex: HttpExchange) {
        val q = ex.requestURI.rawQuery.orEmpty().split("&")
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val service = hosts[ex.requestHeaders.getFirst("Host").substringBefore(":")]
        val key = when (service) {
            "yandex" -> ex.requestHeaders.getFirst("X-Yandex-Weather-Key")
            "gismeteo" -> ex.requestHeaders.getFirst("X-Gismeteo-Token")
            else -> q["appid"]
        }
        val file = File(System.getProperty("weather.forecast", ""))
        val fc = if (file.isFile) JSONObject(file.readText()) else null
        val cities = fc?.getJSONArray("cities")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()
        fun at(lat: String?, lon: String?) = cities.find {
            abs(it.getDouble("lat") - (lat?.toDoubleOrNull() ?: 999.0)) < 0.01 && abs(it.getDouble("lon") - (lon?.toDoubleOrNull() ?: 999.0)) < 0.01
        }
        val path = ex.requestURI.path
        val body: Any? = when {
            fc == null -> return send(ex, 503, null)
            // A wrong OpenWeather appid gets 403 with an empty body here, while the service itself
            // answers 401.
            service == null || key != fc.getJSONObject("keys").optString(service) -> return send(ex, 403, null)
            service == "yandex" && path == "/v2/forecast" -> at(q["lat"], q["lon"])?.let { yandex(it, q["limit"]) }
            service == "gismeteo" && path == "/v2/weather/forecast/aggregate/" -> at(q["latitude"], q["longitude"])?.let { gismeteo(it, q["days"]) }
            // Here local_names holds only ru, which repeats the city's own name; the service lists
            // names in many languages.
            service == "openweather" && path == "/geo/1.0/direct" -> JSONArray(cities.filter { it.getString("name").equals(q["q"], true) }
                .take(q["limit"]?.toIntOrNull() ?: 5).map { c -> JSONObject().put("name", c.getString("name"))
                    .put("local_names", JSONObject().put("ru", c.getString("name"))).put("lat", c.getDouble("lat")).put("lon", c.getDouble("lon")) })
            service == "openweather" && path == "/data/2.5/forecast" -> at(q["lat"], q["lon"])?.let { owm(it) }
            else -> null
        }
        send(ex, if (body == null) 404 else 200, body?.toString())
    }

    private fun send(ex: HttpExchange, code: Int, body: String?) {
        val bytes = body.orEmpty().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private class Day(val date: LocalDate, val min: Double, val max: Double, val sky: Sky)

    private fun days(city: JSONObject, limit: String?): List<Day> {
        val today = LocalDate.now(ZoneOffset.ofTotalSeconds(city.optInt("tz", 10800)))
        val a = city.getJSONArray("days")
        return (0 until a.length()).map { a.getJSONObject(it) }.take(limit?.toIntOrNull() ?: 7).mapIndexed { i, d ->
            Day(today.plusDays(i.toLong()), d.getDouble("min"), d.getDouble("max"), sky.getValue(d.getString("sky")))
        }
    }

    // Yandex gives whole degrees: the day's high and mean by day, its low by night.
    private fun yandex(city: JSONObject, limit: String?) = JSONObject()
        .put("fact", JSONObject().put("temp", city.opt("now")))
        .put("forecasts", JSONArray(days(city, limit).map { d -> JSONObject().put("date", d.date.toString()).put("parts", JSONObject()
            .put("day", JSONObject().put("temp_max", d.max.roundToInt()).put("temp_avg", ((d.min + d.max) / 2).roundToInt())
                .put("condition", d.sky.yandex))
            .put("night", JSONObject().put("temp_min", d.min.roundToInt()))) }))

    private fun gismeteo(city: JSONObject, limit: String?) = JSONObject()
        .put("response", JSONArray(days(city, limit).map { d -> JSONObject()
            .put("date", JSONObject().put("local", "${d.date} 00:00:00"))
            .put("temperature", JSONObject().put("air", JSONObject().put("min", JSONObject().put("C", d.min))
                .put("max", JSONObject().put("C", d.max)).put("avg", JSONObject().put("C", (d.min + d.max) / 2))))
            .put("cloudiness", JSONObject().put("type", d.sky.cloud))
            .put("precipitation", JSONObject().put("type", d.sky.precip))
            .put("storm", d.sky.storm)
            .put("description", JSONObject().put("full", d.sky.ru)) }))

    // OpenWeather gives 3-hour slots stamped in UTC: here the low at 03:00 and the high at 15:00 local time.
    private fun owm(city: JSONObject): JSONObject {
        val tz = city.optInt("tz", 10800)
        return JSONObject().put("city", JSONObject().put("name", city.getString("name")).put("timezone", tz))
            .put("list", JSONArray(days(city, "5").flatMap { d -> listOf(3 to d.min, 15 to d.max).map { (h, t) ->
                JSONObject().put("dt", d.date.atTime(h, 0).toEpochSecond(ZoneOffset.UTC) - tz)
                    .put("main", JSONObject().put("temp", t)).put("weather", JSONArray().put(JSONObject().put("main", d.sky.owm)))
            } }))
    }
}
