package com.welmetro.app

import android.content.Context

/** Перевод числовой дозы ("2 г/кг") в мг, и подсказка "в каких штуках принять",
 *  если указана форма штучного продукта (кап/таб) и её дозировка. */
object SuppDose {

    /** "5 г", "3 г" → мг. null — если доза на кг тела или в МЕ, число не извлечь или единица не распознана. */
    fun doseToMg(dose: String): Double? {
        val s = dose.lowercase().replace(',', '.')
        if (s.contains("/кг") || s.contains("ме")) return null  // в кг тела или МЕ — неоднозначно
        // Only the first number counts, so "2-3 г" gives 2000 mg.
        val num = Regex("""\d+(?:\.\d+)?""").find(s)?.value?.toDoubleOrNull() ?: return null
        return when {
            // Order matters: "мкг" and "мг" both contain "г", so longer units are checked first;
            // "500 мкг" gives 0.5.
            s.contains("мкг") -> num / 1000.0
            s.contains("мг") -> num
            s.contains("г") -> num * 1000.0
            else -> null
        }
    }

    /** "≈2 капс" / "≈1 таб" / "<1 капс — раздели" — или null (нет формы/дозировки/дозы). */
    fun unitsLabel(c: Context, id: String, dose: String): String? {
        val form = SuppFormStore.form(c, id)
        if (form != "cap" && form != "tab") return null
        val per = SuppFormStore.mg(c, id)
        if (per <= 0) return null
        val mg = doseToMg(dose) ?: return null
        val noun = if (form == "cap") "капс" else "таб"
        val units = mg / per
        // Example: a 300 mg dose with 500 mg capsules is 0.6, labelled "<1"; 1200 mg is 2.4, shown
        // as "≈2".
        if (units < 0.75) return "<1 $noun — раздели"
        val whole = Math.round(units).toInt().coerceAtLeast(1)
        return "≈$whole $noun"
    }
}
