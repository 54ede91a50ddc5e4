/*
 * Reads personal reminders for one date. Each is a string-set entry parsed into a CustomReminder,
 * from the PerProfile.prefs file.
 */
package com.welmetro.app

import android.content.Context
import java.time.LocalDate

/** Личное напоминание: время (час, минута) и текст. */
data class CustomReminder(val hour: Int, val minute: Int, val text: String)

/** Личные напоминания по дням. */
object ReminderStore {
    private fun p(c: Context) = PerProfile.prefs(c, "usn_reminders")
    /**
     * Each entry of the date's set is "час|минута|текст"; a date with nothing stored yields an
     * empty list.
     */
    fun forDate(c: Context, d: LocalDate): List<CustomReminder> =
        (p(c).getStringSet("rem_$d", emptySet()) ?: emptySet()).map { e ->
            val f = e.split("|", limit = 3)
            // With limit = 3, any further "|" stays inside the text. The list follows set order
            // and is not sorted by time.
            CustomReminder(f[0].toInt(), f[1].toInt(), f[2])
        }
}
