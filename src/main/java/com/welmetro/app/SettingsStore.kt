/*
 * Reads and writes user settings: equipment flags, city, weather service keys, daily schedule
 * times and weekday sets. Most values live in a profile-scoped file from PerProfile.prefs, while
 * the two weather keys go to one global file. The key getters prefer ConfigStore values and use
 * the local copy only when those are blank. Each write uses apply(), and each getter returns its
 * default until its key is first written.
 */
package com.welmetro.app

import android.content.Context

/** Оборудование, город, ключи погоды и расписание. */
object SettingsStore {
    private fun prefs(c: Context) = PerProfile.prefs(c, "usn_settings")
    private fun globalPrefs(c: Context) =
        c.getSharedPreferences("usn_global", Context.MODE_PRIVATE)

    /**
     * The default comes from each caller, so one stored flag can have different defaults if read
     * through different paths.
     */
    fun has(c: Context, key: String, def: Boolean): Boolean {
        return prefs(c).getBoolean(key, def)
    }
    fun setHas(c: Context, key: String, v: Boolean) {
        prefs(c).edit().putBoolean(key, v).apply()
    }

    /**
     * Every equipment flag defaults to true except bike, which defaults to false.
     */
    fun hasGym(c: Context) = has(c, "gym", true)
    fun hasPool(c: Context) = has(c, "pool", true)
    fun hasVest(c: Context) = has(c, "vest", true)
    fun hasBar(c: Context) = has(c, "bar", true)
    fun hasDips(c: Context) = has(c, "dips", true)
    fun hasBike(c: Context) = has(c, "bike", false)
    fun hasDumbbells(c: Context) = has(c, "dumbbells", true)
    fun hasBench(c: Context) = has(c, "bench", true)
    fun hasRope(c: Context) = has(c, "rope", true)

    /** Число повторений, ограничено 0..60. */
    fun benchReps(c: Context): Int = prefs(c).getInt("benchReps", 0)
    /**
     * Clamps before saving, so 75 is stored as 60 and -3 as 0; the getter itself does not clamp.
     */
    fun setBenchReps(c: Context, v: Int) { prefs(c).edit().putInt("benchReps", v.coerceIn(0, 60)).apply() }

    fun city(c: Context) = prefs(c).getString("city", "") ?: ""
    fun setCity(c: Context, v: String) { prefs(c).edit().putString("city", v).apply() }

    // Ключи API сервисов (config, если пусто — фолбэк на локальный).
    fun yandexKey(c: Context): String = ConfigStore.yandexKey(c).ifBlank { localYandexKey(c) }
    fun localYandexKey(c: Context): String = globalPrefs(c).getString("yandexKey", "") ?: ""
    /**
     * Trims before saving; if the trimmed local key is blank and the config key is blank too,
     * yandexKey returns blank.
     */
    fun setYandexKey(c: Context, v: String) { globalPrefs(c).edit().putString("yandexKey", v.trim()).apply() }
    fun gismeteoToken(c: Context): String = ConfigStore.gismeteoToken(c).ifBlank { localGismeteoToken(c) }
    fun localGismeteoToken(c: Context): String = globalPrefs(c).getString("gismeteoToken", "") ?: ""
    fun setGismeteoToken(c: Context, v: String) { globalPrefs(c).edit().putString("gismeteoToken", v.trim()).apply() }

    /*— Расписание — минуты от полуночи, свой ключ ——*/
    private fun mins(c: Context, key: String, def: Int) = prefs(c).getInt(key, def)
    /**
     * Clamps to a single day, e.g. 1500 is stored as 1439, which is 23:59. The key is not checked,
     * so it must be one of the schedule keys read below.
     */
    fun setMins(c: Context, key: String, v: Int) { prefs(c).edit().putInt(key, v.coerceIn(0, 1439)).apply() }

    fun workStart(c: Context) = mins(c, "workStart", 9 * 60)
    fun workEnd(c: Context) = mins(c, "workEnd", 18 * 60)
    /**
     * Values are minutes from midnight: 13 * 60 + 15 = 795, which is 13:15.
     */
    fun lunchStart(c: Context) = mins(c, "lunchStart", 13 * 60 + 15)
    fun lunchEnd(c: Context) = mins(c, "lunchEnd", 14 * 60)
    fun dutyStart(c: Context) = mins(c, "dutyStart", 8 * 60 + 30)
    fun dutyEnd(c: Context) = mins(c, "dutyEnd", 10 * 60 + 45)
    fun gymStart(c: Context) = mins(c, "gymStart", 11 * 60 + 30)
    fun gymEnd(c: Context) = mins(c, "gymEnd", 13 * 60)
    fun poolStart(c: Context) = mins(c, "poolStart", 18 * 60 + 30)
    fun poolEnd(c: Context) = mins(c, "poolEnd", 19 * 60 + 30)

    /*— Дни недели — множество номеров дней ——*/
    fun poolDays(c: Context): Set<Int> = days(c, "poolDays", setOf(6))
    fun gymDays(c: Context): Set<Int> = days(c, "gymDays", setOf(2, 4))
    fun offDays(c: Context): Set<Int> = days(c, "offDays", setOf(7))
    /**
     * Starts from the stored set or the key's default, then adds the day, or removes it if it was
     * already present; toggling 4 on the default gymDays {2, 4} saves {2}.
     */
    fun toggleDay(c: Context, key: String, day: Int) {
        val cur = days(c, key, defaultDays(key)).toMutableSet()
        if (!cur.add(day)) cur.remove(day)
        prefs(c).edit().putStringSet(key, cur.map { it.toString() }.toSet()).apply()
    }
    /**
     * These must match the defaults used by poolDays, gymDays and offDays, or the first toggle
     * would start from a set other than the one shown; unknown keys start empty.
     */
    private fun defaultDays(key: String): Set<Int> = when (key) {
        "offDays" -> setOf(7)
        "gymDays" -> setOf(2, 4)
        "poolDays" -> setOf(6)
        else -> emptySet()
    }
    /**
     * Days are stored as strings, and entries that do not parse are dropped. The default applies
     * only when the key is absent, so a saved empty set stays empty.
     */
    private fun days(c: Context, key: String, def: Set<Int>): Set<Int> =
        prefs(c).getStringSet(key, null)?.mapNotNull { it.toIntOrNull() }?.toSet() ?: def
}
