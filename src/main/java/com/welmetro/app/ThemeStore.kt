/*
 * Persists the chosen palette key in a private preferences file. load returns "ultra" when no key
 * is stored, and save writes the key asynchronously through apply.
 */
package com.welmetro.app

import android.content.Context
import android.content.SharedPreferences

/** Хранение выбранной палитры (ключ) в SharedPreferences. */
object ThemeStore {
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("usn_theme", Context.MODE_PRIVATE)
    fun load(c: Context): String = prefs(c).getString("key", "ultra") ?: "ultra"
    fun save(c: Context, key: String) { prefs(c).edit().putString("key", key).apply() }
}
