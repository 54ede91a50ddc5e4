/*
 * Stores the chosen diet style key for each profile.
 */
package com.welmetro.app

import android.content.Context

object DietStore {
    private fun prefs(c: Context) = PerProfile.prefs(c, "usn_diet")
    /**
     * "home" is returned when no style has been saved.
     */
    fun load(c: Context) = prefs(c).getString("style", "home") ?: "home"
    fun save(c: Context, key: String) = prefs(c).edit().putString("style", key).apply()
}
