/*
 * Defines the shared weather model, a week of days with optional temperatures, a condition code
 * and text, plus helpers that read nullable numbers from org.json objects.
 */
package com.welmetro.app

import java.time.LocalDate
import org.json.JSONObject

//  Модель прогноза погоды: общая для Яндекса, Gismeteo, OpenWeather и кэша.
// ════════════════════════════════════════════════════════════════════════════════

enum class Wx { SUN, PARTLY, CLOUD, RAIN, STORM, SNOW, FOG, UNKNOWN }

/** День прогноза; температуры в °C, null — источник их не дал. cond — описание по-русски. */
data class WeatherDay(val date: LocalDate, val tMin: Int?, val tMax: Int?, val code: Wx, val cond: String)

/** Неделя прогноза: город, источник, текущая температура, дни и совет к пробежке сегодня. */
data class WeatherWeek(val city: String, val source: String, val nowTemp: Int?, val days: List<WeatherDay>, val advice: String)

/** Число из JSON или null, если ключа нет или там null. */
fun optIntN(o: JSONObject, k: String): Int? = if (o.isNull(k)) null else o.optInt(k)

/**
 * Works like optIntN for doubles: a missing key or a JSON null gives null instead of optDouble's
 * NaN default.
 */
fun optDoubleN(o: JSONObject, k: String): Double? = if (o.isNull(k)) null else o.optDouble(k)
