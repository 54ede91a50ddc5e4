/*
 * Keeps the cloud API address plus the time and error text of the last sync in one private
 * preferences file that is opened directly by name rather than through PerProfile.
 */
package com.welmetro.app

import android.content.Context

/**
 * Адрес облачного API, задаётся в Настройках. [lastSync]/[lastError] хранят время и ошибку последней синхронизации.
 */
object ServerStore {
    const val DEFAULT_URL = ""

    private fun prefs(c: Context) = c.getSharedPreferences("usn_server", Context.MODE_PRIVATE)

    fun url(c: Context): String {
        // Trims the stored value and falls back to DEFAULT_URL when it is missing or blank, so
        // whitespace-only input never becomes the address.
        val v = (prefs(c).getString("url", DEFAULT_URL) ?: "").trim()
        return if (v.isBlank()) DEFAULT_URL else v
    }
    fun setUrl(c: Context, v: String) { prefs(c).edit().putString("url", v.trim()).apply() }

    /**
     * Returns 0 until setLastSync has stored a time.
     */
    fun lastSync(c: Context): Long = prefs(c).getLong("lastSync", 0L)
    fun setLastSync(c: Context, t: Long) { prefs(c).edit().putLong("lastSync", t).apply() }

    fun lastError(c: Context): String = prefs(c).getString("lastErr", "") ?: ""
    fun setLastError(c: Context, e: String) { prefs(c).edit().putString("lastErr", e).apply() }
}
