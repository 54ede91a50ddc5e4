/*
 * Keeps one free-text note per date in the PerProfile.prefs file, and reads and writes share the
 * key built from the date.
 */
package com.welmetro.app

import android.content.Context
import java.time.LocalDate

/** Заметка к дню. */
object DayNoteStore {
    private fun p(c: Context) = PerProfile.prefs(c, "usn_daynote")
    /** Пустая строка, если заметки нет. */
    fun note(c: Context, d: LocalDate): String = p(c).getString("note_$d", "") ?: ""
    /**
     * One key per ISO date, so a second save on the same day overwrites the note.
     */
    fun setNote(c: Context, d: LocalDate, note: String) = p(c).edit().putString("note_$d", note).apply()
}
