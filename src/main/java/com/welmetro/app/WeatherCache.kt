/*
 * Keeps the latest weekly forecast as one JSON string in per-profile preferences, and each save
 * overwrites it. save also stores the save time and the requested city under separate keys, which
 * fresh checks against a 12-hour window; load rebuilds the week, and day picks a single date from
 * it.
 */
package com.welmetro.app

import android.content.Context
import java.time.LocalDate
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

//  Кэш прогноза погоды. JSON в prefs.
// ════════════════════════════════════════════════════════════════════════════════

object WeatherCache {

    /**
     * Twelve hours: 12 × 3600 × 1000 = 43,200,000 ms.
     */
    private const val TTL_MS = 12 * 3600 * 1000L

    private fun weatherPrefs(c: Context) = PerProfile.prefs(c, "usn_weather")

    /**
     * Makes city matching tolerant, so " Ёлка " and "елка" both normalise to "елка".
     */
    private fun norm(s: String) =
        s.trim().lowercase(Locale.ROOT).replace('ё', 'е')

    /** Кэш актуален (<12 ч) и относится к этому же городу (без учёта регистра и ё). */
    fun fresh(c: Context, city: String): Boolean {
        val prefs = weatherPrefs(c)
        val t = prefs.getLong("at", 0)
        val cachedCity = prefs.getString("city", "") ?: ""
        // A missing timestamp reads as 0, so the age is huge and the cache counts as stale.
        return norm(cachedCity) == norm(city) && System.currentTimeMillis() - t < TTL_MS
    }

    fun save(c: Context, w: WeatherWeek, requestedCity: String) {
        val arr = JSONArray()
        for (d in w.days) {
            val o = JSONObject()
            o.put("d", d.date.toString())
            d.tMin?.let { o.put("mn", it) }; d.tMax?.let { o.put("mx", it) }
            o.put("c", d.code.name); o.put("t", d.cond)
            arr.put(o)
        }
        val root = JSONObject()
        root.put("city", w.city); root.put("source", w.source)
        w.nowTemp?.let { root.put("now", it) }
        root.put("advice", w.advice)
        root.put("at", System.currentTimeMillis())
        root.put("days", arr)
        // The trimmed requested city is stored apart from w.city, so fresh compares against what
        // was asked for, not the name the source returned.
        weatherPrefs(c).edit().putString("week", root.toString())
            .putLong("at", System.currentTimeMillis())
            .putString("city", requestedCity.trim()).apply()
    }

    fun load(c: Context): WeatherWeek? {
        val s = weatherPrefs(c).getString("week", null) ?: return null
        // Any parse error, such as a bad date string, makes load return null rather than a partial
        // week.
        return try {
            val root = JSONObject(s)
            val arr = root.optJSONArray("days") ?: JSONArray()
            val days = ArrayList<WeatherDay>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // An unrecognised or missing condition name falls back to Wx.UNKNOWN instead of
                // failing the load.
                days += WeatherDay(
                    date = LocalDate.parse(o.getString("d")),
                    tMin = optIntN(o, "mn"),
                    tMax = optIntN(o, "mx"),
                    code = runCatching { Wx.valueOf(o.optString("c", "UNKNOWN")) }.getOrDefault(Wx.UNKNOWN),
                    cond = o.optString("t", ""),
                )
            }
            WeatherWeek(root.optString("city", ""), root.optString("source", ""),
                optIntN(root, "now"), days, root.optString("advice", ""))
        } catch (_: Exception) { null }
    }

    /** Прогноз на конкретную дату. */
    fun day(c: Context, date: LocalDate): WeatherDay? = load(c)?.days?.find { it.date == date }
}
