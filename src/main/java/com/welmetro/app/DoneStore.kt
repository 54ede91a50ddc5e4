/*
 * Keeps, for each profile and date key, the set of strings marked done.
 */
package com.welmetro.app

import android.content.Context

object DoneStore {
    private fun prefs(c: Context) = PerProfile.prefs(c, "usn_done")
    fun load(c: Context, dateKey: String): Set<String> =
        prefs(c).getStringSet(dateKey, emptySet()) ?: emptySet()
    /**
     * Replaces the whole set stored under that date key.
     */
    fun save(c: Context, dateKey: String, set: Set<String>) =
        prefs(c).edit().putStringSet(dateKey, set).apply()
}
