package com.welmetro.app

import android.content.Context
import android.content.SharedPreferences

/** Форма штучного продукта (капсулы/таблетки) и дозировка в 1 шт, по профилю. Отдельный файл настроек. */
object SuppFormStore {

    /**
     * Separate per-profile file, so each profile keeps its own forms and dosages.
     */
    private fun p(c: Context): SharedPreferences =
        PerProfile.prefs(c, "usn_suppform")

    /** Код формы (напр. "cap", "tab") для пункта, или "" если не задано. */
    fun form(c: Context, id: String): String = p(c).getString("form_$id", "") ?: ""
    fun setForm(c: Context, id: String, v: String) {
        p(c).edit().putString("form_$id", v).apply()
    }

    /** Дозировка одной капсулы/таблетки в мг, или 0 если не задана. */
    fun mg(c: Context, id: String): Int = p(c).getInt("mg_$id", 0)
    fun setMg(c: Context, id: String, v: Int) {
        // Clamped to 0..100000; 0 reads as unset, and unitsLabel returns null for it.
        p(c).edit().putInt("mg_$id", v.coerceIn(0, 100000)).apply()
    }
}
