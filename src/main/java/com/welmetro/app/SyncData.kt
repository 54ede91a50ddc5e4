package com.welmetro.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** Сборщик снимка всех данных приложения для облачной синхронизации.
 *  Сериализует SharedPreferences per-profile + общие, КРОМЕ
 *  файлов из EXCLUDE. Считывает динамически —
 *  новые ключи подхватываются без правок здесь. */
object SyncData {
    // Префс-файлы, которые НЕ синкаются.
    private val EXCLUDE: Set<String> = setOf(
        "usn_server", "usn_serverconfig",
        "usn_content", "usn_migration", "usn_auth", "usn_weather")

    // Базовые имена PerProfile-префсов; файл профиля — x__profileId.
    // Список должен покрывать ВСЕ реально читаемые PerProfile-префсы, иначе
    // данные того префс-файла не уедут при синке.
    private val BASES = listOf(
        "usn_settings",
        "usn_duty", "usn_stack",
        "usn_suppform", "usn_suppstock", "usn_diet", "usn_readiness", "usn_done",
        "usn_daynote", "usn_reminders")

    /** Имена всех синкаемых префс-файлов: общие и x__<profileId>. */
    private fun prefsNames(context: Context): List<String> {
        val pids = ProfileStore.all(context).map { it.id }
        val names = mutableListOf("usn_profiles", "usn_global", "usn_theme")
        // Per-profile names are base plus double underscore plus id, e.g. usn_diet__p1; only
        // profiles known to ProfileStore are included.
        for (b in BASES) for (pid in pids) names += "${b}__${pid}"
        return names.distinct()
    }

    /** Полный снимок всех данных в JSON. */
    fun gather(c: Context): JSONObject {
        val prefs = JSONObject()
        for (name in prefsNames(c)) {
            if (name in EXCLUDE) continue
            val p: SharedPreferences = c.getSharedPreferences(name, Context.MODE_PRIVATE)
            val all = p.all
            // Empty files are omitted, so a later apply leaves the matching local file untouched
            // rather than cleared.
            if (all.isEmpty()) continue
            val file = JSONObject()
            for ((k, v) in all) {
                val entry = JSONObject()
                // Float goes out as double since JSON has no float type; apply narrows it back.
                // Other value types are skipped.
                when (v) {
                    is String -> { entry.put("type", "string"); entry.put("value", v) }
                    is Boolean -> { entry.put("type", "boolean"); entry.put("value", v) }
                    is Int -> { entry.put("type", "int"); entry.put("value", v) }
                    is Long -> { entry.put("type", "long"); entry.put("value", v) }
                    is Float -> { entry.put("type", "float"); entry.put("value", v.toDouble()) }
                    is Set<*> -> {
                        entry.put("type", "stringset")
                        entry.put("value", JSONArray(v.map { it.toString() }))
                    }
                    else -> continue
                }
                file.put(k, entry)
            }
            prefs.put(name, file)
        }
        return JSONObject().put("app", "usn-trainer").put("prefs", prefs)
    }

    /** Применяет снимок (из облака) в локальные префс-файлы: каждый файл
     *  полностью перезаписывается содержимым снимка. После — сброс
     *  кэшей репозиториев, чтобы UI перечитал. EXCLUDE-файлы пропускаются. */
    fun apply(c: Context, blob: JSONObject) {
        val prefs = blob.optJSONObject("prefs") ?: return
        // сперва очистим каждый локальный файл и перезальём. Имена, которых
        // ещё нет, создадутся через getSharedPreferences автоматически.
        for (name in prefs.keys().asSequence()) {
            if (name in EXCLUDE) continue
            val fileJson = prefs.optJSONObject(name) ?: continue
            val sp: SharedPreferences = c.getSharedPreferences(name, Context.MODE_PRIVATE)
            val e = sp.edit()
            // Clearing first makes each file match the snapshot exactly; local keys absent from it
            // are removed.
            e.clear()
            for (k in fileJson.keys().asSequence()) {
                val entry = fileJson.optJSONObject(k) ?: continue
                // An unknown type tag skips the key, so after the clear it is simply gone.
                when (entry.optString("type")) {
                    "string" -> e.putString(k, entry.optString("value"))
                    "int" -> e.putInt(k, entry.optInt("value"))
                    "long" -> e.putLong(k, entry.optLong("value"))
                    "boolean" -> e.putBoolean(k, entry.optBoolean("value"))
                    "float" -> e.putFloat(k, entry.optDouble("value").toFloat())
                    "stringset" -> {
                        val arr = entry.optJSONArray("value") ?: JSONArray()
                        val set = HashSet<String>()
                        for (i in 0 until arr.length()) set.add(arr.getString(i))
                        e.putStringSet(k, set)
                    }
                }
            }
            // apply() updates the in-memory values at once and writes to disk in the background.
            e.apply()
        }
        // сброс кэшей репозиториев, чтобы UI перечитал новые данные
        SuppRepo.invalidate()
        // Caches are reset only after all files are written, so the next read rebuilds from
        // current data.
        CooperRepo.invalidate()
    }
}
