/*
 * Stores weather credentials and a city in private preferences: save parses a JSON string and
 * writes all three keys in one edit, and the getters read them back.
 */
package com.welmetro.app

import android.content.Context
import org.json.JSONObject

// Ключи погоды храним на устройстве (SharedPreferences).
object ConfigStore {

    private fun prefs(c: Context) =
        c.getSharedPreferences("usn_serverconfig", Context.MODE_PRIVATE)

    /**
     * A key that was never saved yields an empty string, which has treats as absent.
     */
    fun yandexKey(c: Context): String = prefs(c).getString("yandexKey", "") ?: ""

    fun gismeteoToken(c: Context): String = prefs(c).getString("gismeteoToken", "") ?: ""

    fun weatherCity(c: Context): String = prefs(c).getString("weatherCity", "") ?: ""

    /** Есть ли хоть один ключ. */
    fun has(c: Context): Boolean =
        yandexKey(c).isNotBlank() || gismeteoToken(c).isNotBlank()

    /** Сохранить ключи из JSON; ошибки разбора игнорируются. */
    fun save(c: Context, json: String) {
        // Malformed JSON throws inside runCatching, so nothing is written and earlier values stay;
        // JSON fields that are missing overwrite stored values with empty strings.
        runCatching {
            val o = JSONObject(json)
            prefs(c).edit()
                .putString("yandexKey", o.optString("yandexKey", ""))
                .putString("gismeteoToken", o.optString("gismeteoToken", ""))
                .putString("weatherCity", o.optString("weatherCity", ""))
                .apply()
        }
    }
}
