/*
 * Fetches a seven-day forecast for a city name, trying Yandex, then Gismeteo, then OpenWeather,
 * and falls back to the cached week when every source fails. week is the single entry point. It
 * checks the cache, gets coordinates from RuCities, calls the provider functions and saves any
 * success to WeatherCache. The providers share httpText for GET requests and map their condition
 * codes onto Wx and a Russian label. runNote turns the first day into running advice stored in
 * each WeatherWeek, and lastError is shared mutable state that failing steps overwrite and a
 * success clears.
 */
package com.welmetro.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Погода на 7 дней. Приоритет: Яндекс → Gismeteo → OpenWeather (запасной).
 * Любая загрузка сохраняет результат в кэш; если все упали — отдаём кэш.
 * lastError — причина последней неудачи.
 */
object WeatherRepo {

    // Ключ запасного источника OpenWeather
    private const val OWM_KEY = "YOUR_OWM_API_KEY"

    /** Причина последней неудачной загрузки. */
    var lastError: String? = null

    /**
     * Runs on the IO dispatcher because the providers make blocking HTTP calls. It returns null
     * for a blank city, or when every source fails and no cache exists. A fresh cache entry skips
     * all network work and leaves lastError untouched.
     */
    suspend fun week(context: Context, city: String): WeatherWeek? = withContext(Dispatchers.IO) {
        if (city.isBlank()) {
            lastError = "Укажи город в профиле"
            return@withContext null
        }
        // Свежий кэш — без запроса
        if (WeatherCache.fresh(context, city)) WeatherCache.load(context)?.let { return@withContext it }

        val yKey = SettingsStore.yandexKey(context)
        val gKey = SettingsStore.gismeteoToken(context)
        // Yandex and Gismeteo both need these coordinates; when geo is null only OpenWeather,
        // which geocodes by itself, can run.
        val geo = RuCities.find(city)

        // 1) Яндекс
        var result: WeatherWeek? = null
        if (yKey.isNotBlank() && geo != null) {
            // Exceptions are caught so the chain continues, and only the message is kept. A
            // provider that returns null without throwing leaves lastError as it was.
            try { result = yandex(city, geo, yKey) } catch (e: Exception) { lastError = "Яндекс: " + (e.message ?: e.javaClass.simpleName) }
        }
        // 2) Gismeteo
        if (result == null && gKey.isNotBlank() && geo != null) {
            try { result = gismeteo(city, geo, gKey) } catch (e: Exception) { lastError = "Gismeteo: " + (e.message ?: e.javaClass.simpleName) }
        }
        if (result == null) {
            // Missing keys take precedence over an unknown city when explaining the failure;
            // otherwise the error recorded by the providers above is kept.
            lastError = when {
                yKey.isBlank() && gKey.isBlank() -> "Нет ключа Яндекс/Gismeteo (профиль). Пока работает запасной источник."
                geo == null -> "Город не из списка — выбери из подсказок. Пока работает запасной источник."
                else -> lastError
            }
        }
        // 3) OpenWeather — запасной
        if (result == null) {
            // owm can also set lastError itself and return null without throwing, in which case
            // its message survives.
            try { result = owm(city) }
            catch (e: Exception) { lastError = e.javaClass.simpleName + ": " + (e.message ?: "") }
        }

        if (result != null) {
            // Cached under the city string the caller passed, even when OpenWeather returns a
            // different display name.
            WeatherCache.save(context, result, city)
            lastError = null
        } else {
            // lastError stays set here, so the failure reason can be shown next to stale data;
            // load may still return null.
            result = WeatherCache.load(context)   // всё упало — отдать кэш
        }
        result
    }

    // ---- совет для пробежки по погоде дня ----
    // Пустая строка, если дня или максимальной температуры нет.
    fun runNote(d: WeatherDay?): String {
        if (d == null) return ""
        val mx = d.tMax ?: return ""
        // STORM counts as rain for the suffix, while FOG and any other code add nothing.
        val rain = d.code in listOf(Wx.RAIN, Wx.STORM)
        val snow = d.code == Wx.SNOW

        // Bands are checked from the extremes inward, so 32 lands in heat rather than warm. For
        // example, tMax 27 with Wx.RAIN gives the warm advice followed by the rain suffix.
        val base = when {
            mx >= 30 -> "жара ${mx}° — беги ранним утром/поздним вечером, темп −15–20 с/км, +0,5–1 л воды с электролитами"
            mx >= 25 -> "тепло ${mx}° — лучше до 7:00, +0,5 л воды, не гонись за темпом"
            mx <= -10 -> "сильный мороз ${mx}° — разминка 15 мин в тепле, закрой шею и дыхание, темп спокойный"
            mx <= 0 -> "холодно ${mx}° — разминка 15 мин, прикрой шею/дыхание, начинай медленно"
            else -> "комфортно ${mx}°"
        }
        // Осадки дописываются к совету по температуре; снег важнее дождя
        val extra = when {
            snow -> ", снег — осторожно с покрытием, можно перенести в зал/бассейн"
            rain -> ", дождь — куртка/кепка или перенеси в зал"
            else -> ""
        }
        return "Погода: $base$extra."
    }

    // ============ Яндекс.Погода ============
    private fun yandex(city: String, geo: Pair<Double, Double>, key: String): WeatherWeek? {
        val url = "https://api.weather.yandex.ru/v2/forecast?lat=${geo.first}&lon=${geo.second}&lang=ru_RU&limit=7&hours=false&extra=false"
        // A non-2xx reply yields null, so week moves on to the next source; network errors throw
        // instead.
        val txt = httpText(url, mapOf("X-Yandex-Weather-Key" to key)) ?: return null
        val o = JSONObject(txt)
        // The current temperature comes from the fact block and may be null.
        val now = o.optJSONObject("fact")?.let { optIntN(it, "temp") }
        val fc = o.optJSONArray("forecasts") ?: return null
        val days = ArrayList<WeatherDay>(fc.length())
        for (i in 0 until fc.length()) {
            val f = fc.getJSONObject(i)
            // Entries whose date fails ISO parsing are skipped rather than aborting the whole
            // week.
            val date = runCatching { LocalDate.parse(f.getString("date")) }.getOrNull() ?: continue
            val parts = f.optJSONObject("parts")
            val day = parts?.optJSONObject("day")
            val night = parts?.optJSONObject("night")
            // The maximum falls back to the day average. The minimum prefers the night part and
            // falls back to the day's own minimum, so either value may remain null.
            val tMax = day?.let { optIntN(it, "temp_max") } ?: day?.let { optIntN(it, "temp_avg") }
            val tMin = night?.let { optIntN(it, "temp_min") } ?: day?.let { optIntN(it, "temp_min") }
            // A missing condition becomes an empty string, which maps to UNKNOWN and an empty
            // label.
            val cond = day?.optString("condition") ?: ""
            days.add(WeatherDay(date, tMin, tMax, yandexWx(cond), ruCond(cond)))
        }
        // An empty list counts as failure, so the next provider is tried.
        if (days.isEmpty()) return null
        return WeatherWeek(city, "Яндекс", now, days, runNote(days.firstOrNull()))
    }

    /**
     * Hail is grouped with snow here, while ruCond gives it its own label.
     */
    private fun yandexWx(c: String) = when (c) {
        "clear" -> Wx.SUN
        "partly-cloudy" -> Wx.PARTLY
        "cloudy", "overcast" -> Wx.CLOUD
        "light-rain", "rain", "heavy-rain", "continuous-heavy-rain", "showers", "drizzle", "moderate-rain" -> Wx.RAIN
        "thunderstorm", "thunderstorm-with-rain", "thunderstorm-with-hail" -> Wx.STORM
        "light-snow", "snow", "snow-showers", "wet-snow", "hail" -> Wx.SNOW
        else -> Wx.UNKNOWN
    }

    /**
     * Unrecognised codes get an empty label, matching UNKNOWN in yandexWx.
     */
    private fun ruCond(c: String) = when (c) {
        "clear" -> "Ясно"; "partly-cloudy" -> "Малооблачно"; "cloudy" -> "Облачно"; "overcast" -> "Пасмурно"
        "light-rain" -> "Небольшой дождь"; "rain" -> "Дождь"; "heavy-rain" -> "Сильный дождь"
        "continuous-heavy-rain" -> "Сильный дождь"; "showers" -> "Сильный дождь"; "drizzle" -> "Морось"
        "moderate-rain" -> "Дождь"; "thunderstorm", "thunderstorm-with-rain", "thunderstorm-with-hail" -> "Гроза"
        "light-snow" -> "Небольшой снег"; "snow" -> "Снег"; "snow-showers" -> "Снег"
        "wet-snow" -> "Мокрый снег"; "hail" -> "Град"; else -> ""
    }

    // ============ Gismeteo ============
    private fun gismeteo(city: String, geo: Pair<Double, Double>, token: String): WeatherWeek? {
        val url = "https://api.gismeteo.net/v2/weather/forecast/aggregate/?latitude=${geo.first}&longitude=${geo.second}&days=7&lang=ru"
        val txt = httpText(url, mapOf("X-Gismeteo-Token" to token)) ?: return null
        val arr = JSONObject(txt).optJSONArray("response") ?: return null
        val days = ArrayList<WeatherDay>(arr.length())
        for (i in 0 until arr.length()) {
            val item = arr.getJSONObject(i)
            val dateStr = item.optJSONObject("date")?.optString("local") ?: continue
            // Only the first ten characters of the local timestamp are parsed as a date; a
            // malformed value skips the entry.
            val date = runCatching { LocalDate.parse(dateStr.take(10)) }.getOrNull() ?: continue
            val air = item.optJSONObject("temperature")?.optJSONObject("air")
            // Celsius values are rounded, e.g. 12.6 becomes 13 and -2.5 becomes -2. The max falls
            // back to the average, but the min has no fallback.
            val tMax = air?.optJSONObject("max")?.let { optDoubleN(it, "C") }?.roundToInt()
                ?: air?.optJSONObject("avg")?.let { optDoubleN(it, "C") }?.roundToInt()
            val tMin = air?.optJSONObject("min")?.let { optDoubleN(it, "C") }?.roundToInt()
            // A missing cloudiness or precipitation block defaults to 0; with no storm, that reads
            // as SUN.
            val cloud = item.optJSONObject("cloudiness")?.optInt("type", 0) ?: 0
            val pType = item.optJSONObject("precipitation")?.optInt("type", 0) ?: 0
            val storm = item.optBoolean("storm", false)
            val cond = item.optJSONObject("description")?.optString("full") ?: ""
            days.add(WeatherDay(date, tMin, tMax, gismeteoWx(cloud, pType, storm), cond))
        }
        if (days.isEmpty()) return null
        // This source supplies no current temperature, so now is null.
        return WeatherWeek(city, "Gismeteo", null, days, runNote(days.firstOrNull()))
    }

    /**
     * Checks run in priority order: storm beats precipitation, which beats cloud cover. The 101
     * test must precede the cloud >= 2 branch or that value would read as CLOUD; only negative
     * cloud values reach UNKNOWN.
     */
    private fun gismeteoWx(cloud: Int, pType: Int, storm: Boolean) = when {
        storm -> Wx.STORM
        pType == 2 || pType == 3 -> Wx.SNOW
        pType == 1 -> Wx.RAIN
        cloud == 0 -> Wx.SUN
        cloud == 1 || cloud == 101 -> Wx.PARTLY
        cloud >= 2 -> Wx.CLOUD
        else -> Wx.UNKNOWN
    }

    // ============ OpenWeather (запасной) ============
    private fun owm(city: String): WeatherWeek? {
        val q = URLEncoder.encode(city.trim(), "UTF-8")
        // Two requests follow: geocoding the name to coordinates, then the forecast. On a non-2xx
        // reply, lastError is set here and null is returned without throwing.
        val geoTxt = httpText("https://api.openweathermap.org/geo/1.0/direct?q=$q&limit=1&appid=$OWM_KEY")
            ?: run { lastError = "Сервис погоды недоступен — проверь интернет/VPN"; return null }
        val geo = JSONArray(geoTxt)
        if (geo.length() == 0) { lastError = "Город не найден"; return null }
        val g0 = geo.getJSONObject(0)
        val lat = g0.getDouble("lat"); val lon = g0.getDouble("lon")
        // The display name prefers the Russian local name, then the geocoder's name, then the
        // typed city.
        val name = g0.optJSONObject("local_names")?.let { if (it.has("ru")) it.optString("ru") else null }
            ?: g0.optString("name", city)
        val fcTxt = httpText("https://api.openweathermap.org/data/2.5/forecast?lat=$lat&lon=$lon&units=metric&lang=ru&appid=$OWM_KEY")
            ?: run { lastError = "Сервис погоды недоступен — проверь интернет/VPN"; return null }
        val fc = JSONObject(fcTxt)
        val list = fc.optJSONArray("list") ?: return null
        // City UTC offset in seconds, 0 when absent.
        val tz = fc.optJSONObject("city")?.optInt("timezone", 0) ?: 0
        // Holds, for each date, the lowest and highest sampled temperature and a count of each
        // main condition.
        data class Acc(var min: Double, var max: Double, val cond: HashMap<String, Int>)
        val byDate = LinkedHashMap<LocalDate, Acc>()
        var now: Double? = null
        for (i in 0 until list.length()) {
            val item = list.getJSONObject(i)
            // Adding the offset to the epoch and reading it in UTC gives the city's local date.
            // For example, a reading at 22:00 UTC with offset 10800 falls on the next day.
            val date = Instant.ofEpochSecond(item.getLong("dt") + tz).atZone(ZoneOffset.UTC).toLocalDate()
            val temp = item.getJSONObject("main").getDouble("temp")
            // The first item's temperature serves as the current reading.
            if (now == null) now = temp
            val main = item.optJSONArray("weather")?.optJSONObject(0)?.optString("main") ?: ""
            val acc = byDate.getOrPut(date) { Acc(temp, temp, HashMap()) }
            acc.min = kotlin.math.min(acc.min, temp); acc.max = kotlin.math.max(acc.max, temp)
            acc.cond[main] = (acc.cond[main] ?: 0) + 1
        }
        // LinkedHashMap keeps dates in first-seen order, and only the first seven are used. The
        // daily min and max are the extremes of the sampled readings, not separately reported
        // values.
        val days = byDate.entries.take(7).map { (date, a) ->
            val dominant = a.cond.maxByOrNull { it.value }?.key ?: ""
            WeatherDay(date, a.min.roundToInt(), a.max.roundToInt(), owmWx(dominant), owmRu(dominant))
        }
        if (days.isEmpty()) return null
        return WeatherWeek(name, "OpenWeather", now?.roundToInt(), days, runNote(days.firstOrNull()))
    }

    /**
     * Matching ignores case. Mist, fog, haze and smoke map to FOG, which neither other provider
     * produces.
     */
    private fun owmWx(main: String) = when (main.lowercase()) {
        "clear" -> Wx.SUN; "clouds" -> Wx.CLOUD; "rain", "drizzle" -> Wx.RAIN
        "thunderstorm" -> Wx.STORM; "snow" -> Wx.SNOW; "mist", "fog", "haze", "smoke" -> Wx.FOG
        else -> Wx.UNKNOWN
    }

    private fun owmRu(main: String) = when (main.lowercase()) {
        "clear" -> "Ясно"; "clouds" -> "Облачно"; "rain" -> "Дождь"; "drizzle" -> "Морось"
        "thunderstorm" -> "Гроза"; "snow" -> "Снег"; "mist", "fog", "haze", "smoke" -> "Туман"; else -> ""
    }

    /**
     * Connect and read timeouts are 8 seconds each. Custom headers are set after Accept, so one
     * with the same name replaces it. Reading responseCode sends the request: any non-2xx status
     * yields null, while I/O errors propagate to the caller. The connection is disconnected in
     * finally on every path.
     */
    private fun httpText(url: String, headers: Map<String, String> = emptyMap()): String? {
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.requestMethod = "GET"; conn.connectTimeout = 8000; conn.readTimeout = 8000
            conn.setRequestProperty("Accept", "application/json")
            headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            if (conn.responseCode !in 200..299) null
            else conn.inputStream.bufferedReader().use { it.readText() }
        } finally { conn.disconnect() }
    }
}
