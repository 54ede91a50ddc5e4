/*
 * Checks Personalize.nutrition and Program.todayNutrition against hand-computed numbers, under
 * Robolectric so the stores get a real application context. profile() builds a 30-year-old person
 * 180 cm tall, varying only sex, goal and weight. todayNutrition cases build on each other: the
 * readiness and duty entries written mid-test change the results that follow.
 */
package com.welmetro.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NutritionRulesTest {
    private val c: Context = ApplicationProvider.getApplicationContext()
    private fun profile(sex: String, goal: String, w: Int = 70) = Profile("x", "X", sex, 30, 180, w, "<1", goal, "home")

    @Test fun personalizeBySexAndGoal() {
        // BMR 10·70 + 6.25·180 − 5·30 + 5 = 1680; ×1.7 = 2856.
        val bulk = Personalize.nutrition(profile("м", "Набор массы"))
        // Bulk adds 400 kcal: 2856 + 400 = 3256. Protein 140 = 2 g/kg and fat 70 = 1 g/kg. Carbs =
        // (3256 − 140·4 − 70·9) / 4 = 516.5, truncated to 516. Water 2800 = 40 ml/kg.
        assertEquals(NutritionTarget(3256, 140, 516, 70, 2800, "70–72 кг"), bulk)
        // Female BMR is 166 lower; a cut goal wins over bulk words and reverses the weight range.
        val cut = Personalize.nutrition(profile("Ж", "сушка и масса"))
        // 1680 − 166 = 1514; 1514 × 1.7 = 2573.8, and the cut subtracts 300, giving 2273.
        assertEquals((1514 * 1.7 - 300).toInt(), cut.calories)
        assertEquals("70–68 кг", cut.weightRange)
        // A strength goal adds 200 kcal: 2856 + 200 = 3056.
        assertEquals((1680 * 1.7 + 200).toInt(), Personalize.nutrition(profile("м", "сила")).calories)
        // Weight is clamped to 35..200.
        assertEquals(200 * 40, Personalize.nutrition(profile("м", "", w = 500)).waterMl)
    }

    @Test fun todayNutritionBranches() {
        // mon, wed and sun fall in the same Monday-based week.
        val mon = LocalDate.of(2026, 12, 14); val wed = mon.plusDays(2); val sun = mon.plusDays(6)
        assertEquals(NutriDay("Тренировочный день", 2800, 400, "Углеводы вокруг тренировок (до/после)."),
            Program.todayNutrition(c, mon, 2800, 400))
        // The Wednesday long run gets 200 kcal over the base, giving 3000.
        assertEquals("Длинный бег / Купер" to 3000, Program.todayNutrition(c, wed, 2800, 400).let { it.label to it.calories })
        assertEquals("Лёгкий день / отдых", Program.todayNutrition(c, sun, 2800, 400).label)
        ReadinessStore.set(c, mon, "RED")
        // A RED readiness on a training day takes 150 kcal and 80 g of carbs off the base.
        assertEquals(2650 to 320, Program.todayNutrition(c, mon, 2800, 400).let { it.calories to it.carbs })
        // A duty day wins over the plan, the day after keeps the base numbers.
        DutyStore.add(c, wed)
        // The duty numbers are fixed and ignore the base of 2800/400.
        assertEquals(NutriDay("Наряд", 2500, 240, "Ешь по голоду: белок + сложные углеводы. Без спортрежима."),
            Program.todayNutrition(c, wed, 2800, 400))
        assertEquals(2800 to 400, Program.todayNutrition(c, wed.plusDays(1), 2800, 400).let { it.calories to it.carbs })
        assertEquals("После наряда — восстановление", Program.todayNutrition(c, wed.plusDays(1), 2800, 400).label)
    }
}
