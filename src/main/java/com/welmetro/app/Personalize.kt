package com.welmetro.app

import java.util.Locale

/**
 * Персональный расчёт целей по питанию — по полу/весу/росту/возрасту и цели (формула Миффлина–Сан Жеора).
 *
 * EN: Personalised nutrition target — Mifflin–St Jeor BMR, sex/age/height adjusted, by cut/bulk goal.
 * RU: Персональная цель по питанию — BMR Миффлина–Сан Жеора, с поправкой на пол/возраст/рост, по цели сушка/масса.
 */
object Personalize {

    fun nutrition(p: Profile): NutritionTarget {
        val w = p.weightKg.coerceIn(35, 200)
        val h = p.heightCm.coerceIn(130, 220)
        val age = p.age.coerceIn(14, 90)
        val isFemale = p.sex.startsWith("ж", true)
        // Mifflin–St Jeor (EN: BMR by sex; RU: BMR по полу)
        val bmr = 10.0 * w + 6.25 * h - 5.0 * age + if (isFemale) -161 else 5
        val tdee = bmr * 1.7                       // EN: activity factor / RU: коэф. активности
        val g = p.goal.lowercase(Locale.ROOT)
        // Cut keywords are checked first, so a goal matching both cut and bulk gets -300.
        val adj = when {
            "сушк" in g || "похуд" in g || "жир" in g -> -300
            "масс" in g || "набор" in g              -> 400
            else -> 200                              // сила/выносливость — лёгкий профицит / EN: mild surplus
        }
        val cal = (tdee + adj).toInt()
        // белок 2.0 г/кг, жиры 1 г/кг (EN: protein 2.0 g/kg, fat 1 g/kg), остаток — углеводы
        val pr = (w * 2.0).toInt(); val fa = (w * 1.0).toInt()
        // Example: 1780 × 1.7 - 300 = 2726 kcal; (2726 - 640 - 720) / 4 = 341 g. Floored at zero
        // when protein and fat exceed the total.
        val carbs = ((cal - pr * 4 - fa * 9) / 4).coerceAtLeast(0)
        val water = w * 40
        // On a cut, hi is below lo, giving e.g. "80–78 кг".
        val lo = w; val hi = if (adj < 0) w - 2 else w + 2
        return NutritionTarget(cal, pr, carbs, fa, water, "$lo–$hi кг")
    }
}
