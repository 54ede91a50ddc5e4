package com.welmetro.app

import android.content.Context
import java.time.LocalDate

/** Чек-ин готовности по дням. */
object ReadinessStore {
    private fun p(c: Context) = PerProfile.prefs(c, "usn_readiness")
    /** null, если не отмечено */
    fun level(c: Context, d: LocalDate): String? = p(c).getString("lvl_$d", null)
    /**
     * One key per ISO date, so a second set on the same day overwrites the level.
     */
    fun set(c: Context, d: LocalDate, level: String) = p(c).edit().putString("lvl_$d", level).apply()
}
