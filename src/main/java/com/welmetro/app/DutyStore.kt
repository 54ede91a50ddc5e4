/*
 * Keeps a per-profile set of duty dates, stored as LocalDate.toString text.
 */
package com.welmetro.app

import android.content.Context
import java.time.LocalDate

object DutyStore {
    private fun p(c: Context) = PerProfile.prefs(c, "usn_duty")
    fun all(c: Context): Set<String> = p(c).getStringSet("dates", emptySet()) ?: emptySet()
    fun isDuty(c: Context, d: LocalDate) = all(c).contains(d.toString())
    /**
     * Reads the current set and writes a new one; adding a date already present leaves the set
     * unchanged.
     */
    fun add(c: Context, d: LocalDate) =
        p(c).edit().putStringSet("dates", all(c) + d.toString()).apply()
    /**
     * Removing a date that is absent leaves the set unchanged.
     */
    fun remove(c: Context, d: LocalDate) =
        p(c).edit().putStringSet("dates", all(c) - d.toString()).apply()
}
