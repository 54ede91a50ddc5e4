/*
 * Persists the stack's ids as one set in profile-scoped preferences; save replaces the whole set,
 * and load returns empty when nothing has been saved.
 */
package com.welmetro.app

import android.content.Context

/** Стек — набор сохранённых id */
object StackStore {
    private fun prefs(c: Context) = PerProfile.prefs(c, "usn_stack")
    fun load(c: Context): Set<String> = prefs(c).getStringSet("ids", emptySet()) ?: emptySet()
    fun save(c: Context, set: Set<String>) { prefs(c).edit().putStringSet("ids", set).apply() }
}
