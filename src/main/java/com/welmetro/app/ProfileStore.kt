/*
 * Keeps every profile as one JSON array string in SharedPreferences, with the active profile id
 * stored separately. all() is the single reader that the other methods go through. It returns one
 * default profile when the data is missing, empty or unparsable, so the list is never empty.
 * Writes use apply(), which updates the in-memory preferences at once, so a read straight after a
 * write sees the new data.
 */
package com.welmetro.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object ProfileStore {
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("usn_profiles", Context.MODE_PRIVATE)

    fun all(c: Context): List<Profile> {
        val raw = prefs(c).getString("profiles", null) ?: return listOf(defaultProfile())
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) }.ifEmpty { listOf(defaultProfile()) }
        } catch (e: Exception) { listOf(defaultProfile()) }
    }

    fun activeId(c: Context): String =
        prefs(c).getString("active", null) ?: all(c).first().id

    fun active(c: Context): Profile {
        val all = all(c)
        // If no profile matches the active id, the first profile is used.
        return all.firstOrNull { it.id == activeId(c) } ?: all.first()
    }

    fun setActive(c: Context, id: String) {
        prefs(c).edit().putString("active", id).apply()
    }

    fun save(c: Context, p: Profile) {
        val list = all(c).toMutableList()
        val i = list.indexOfFirst { it.id == p.id }
        // An existing id is replaced in place and keeps its position, while a new id is appended.
        if (i >= 0) list[i] = p else list.add(p)
        persist(c, list)
        // Saving always makes the saved profile the active one.
        setActive(c, p.id)
    }

    fun delete(c: Context, id: String) {
        val list = all(c).filterNot { it.id == id }
        // Deleting the last profile leaves the default profile in its place.
        persist(c, list.ifEmpty { listOf(defaultProfile()) })
        // This reads the list just persisted, so the active profile moves to the first profile
        // that remains.
        if (activeId(c) == id) setActive(c, all(c).first().id)
    }

    private fun persist(c: Context, list: List<Profile>) {
        val arr = JSONArray(); list.forEach { arr.put(toJson(it)) }
        prefs(c).edit().putString("profiles", arr.toString()).apply()
    }

    private fun defaultProfile() = Profile("me", "Профиль", "м", 25, 178, 75, "<1", "", "home")

    private fun toJson(p: Profile): JSONObject = JSONObject().apply {
        put("id", p.id); put("name", p.name); put("sex", p.sex); put("age", p.age)
        put("heightCm", p.heightCm); put("weightKg", p.weightKg)
        put("experience", p.experience); put("goal", p.goal); put("dietStyle", p.dietStyle)
    }

    /**
     * Any missing JSON field falls back to its default value.
     */
    private fun fromJson(o: JSONObject): Profile = Profile(
        o.optString("id", "p"), o.optString("name", "Профиль"), o.optString("sex", "м"),
        o.optInt("age", 25), o.optInt("heightCm", 178), o.optInt("weightKg", 70),
        o.optString("experience", "<1"), o.optString("goal", ""), o.optString("dietStyle", "home")
    )
}
