package com.welmetro.app

import android.content.Context
import android.content.SharedPreferences

/**
 * Хранилище, отделённое по активному профилю.
 *
 * EN: Gives each profile its own isolated SharedPreferences store and, once per store, MIGRATES
 *     the legacy un-scoped store into the first profile that opens it.
 * RU: Даёт каждому профилю свой изолированный SharedPreferences-файл и однократно ПЕРЕНОСИТ
 *     старое общее (без привязки к профилю) хранилище в первый профиль, который его откроет.
 */
object PerProfile {

    /** EN: SharedPreferences scoped to the active profile / RU: SharedPreferences, привязанное к активному профилю. */
    fun prefs(c: Context, base: String): SharedPreferences {
        val pid = ProfileStore.activeId(c)
        // Each profile gets its own file named "<base>__<profileId>", so profiles never share
        // keys; the unsuffixed "<base>" file is the legacy store.
        val pp = c.getSharedPreferences("${base}__$pid", Context.MODE_PRIVATE)
        migrateOnce(c, base, pp)
        return pp
    }

    /** EN: One-time copy of the legacy un-scoped store into the target profile prefs / RU: Одноразово копируем старое общее (без привязки к профилю) хранилище в prefs целевого профиля. */
    private fun migrateOnce(c: Context, base: String, dst: SharedPreferences) {
        val g = c.getSharedPreferences("usn_migration", Context.MODE_PRIVATE)
        // The flag is keyed by base only, not by profile, so legacy data reaches just the first
        // profile that opens this base; later profiles start empty.
        if (g.getBoolean("mig_$base", false)) return
        val old = c.getSharedPreferences(base, Context.MODE_PRIVATE)
        val all = old.all
        if (all.isNotEmpty()) {
            val e = dst.edit()
            // Only Boolean, Int, Long, Float, String and string-set values are copied; any other
            // type is dropped.
            for ((k, v) in all) when (v) {
                is Boolean -> e.putBoolean(k, v); is Int -> e.putInt(k, v); is Long -> e.putLong(k, v)
                is Float -> e.putFloat(k, v); is String -> e.putString(k, v)
                is Set<*> -> { @Suppress("UNCHECKED_CAST") e.putStringSet(k, v as Set<String>) }
                else -> {}
            }
            e.apply()
        }
        // Set even when the legacy store was empty, so later writes to the unsuffixed file are
        // never migrated.
        g.edit().putBoolean("mig_$base", true).apply()
    }
}
