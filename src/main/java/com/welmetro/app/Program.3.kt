package com.welmetro.app

import android.content.Context
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Главный объект «ядро»: календарь тренировок и логика распределения дня.
 */
object Program {

    private enum class Am { INTERVALS, EASY, TEMPO, RECOVERY, SPRINT, LONG, SWIM_INT, SWIM_REC }
    enum class Load { HARD, MOD, EASY, REST }
    private enum class Pm { UPPER, COMBAT, LOWER, TECHCOMBAT, CIRCUIT, CORE, SWIM, MOBILITY, REST, BARWORK }

    val TEST_DATE: LocalDate

    fun daysToTest(today: LocalDate): Long = ChronoUnit.DAYS.between(today, TEST_DATE)

    /**
     * Days left map to phases: 0–7 TAPER, 8–21 SHARPEN, 22–49 PEAK, 50–70 BUILD, otherwise BASE,
     * including after the test.
     */
    fun phaseFor(today: LocalDate): Phase {
        val d = daysToTest(today)
        return when {
            d < 0 -> Phase.BASE
            d > 70 -> Phase.BASE        // длинный запас — мягкий набор базы
            d in 50..70 -> Phase.BUILD
            d in 22..49 -> Phase.PEAK
            d in 8..21 -> Phase.SHARPEN
            else -> Phase.TAPER
        }
    }

    fun loadLabel(l: Load) = when (l) {
        Load.HARD -> "тяжёлый день"; Load.MOD -> "средний день"
        Load.EASY -> "лёгкий день"; Load.REST -> "выходной — отдых"
    }

    /** Показать совет по кофеину? — только в тяжёлый день
     *  с напряжённым бегом (интервалы/темп/спринт). */
    private fun caffeineDay(td: TrainingDay): Boolean =
        td.load == Load.HARD && td.am in listOf(Am.INTERVALS, Am.TEMPO, Am.SPRINT)

    /** День отдыха — последний из выключенных дней; по умолчанию 7. */
    private fun restDow(context: Context) = SettingsStore.offDays(context).maxOrNull() ?: 7

    private fun trainingDay(context: Context, dow: Int, phase: Phase): TrainingDay {
        // The rest day is checked first, so it wins over pool and gym days.
        if (dow == restDow(context)) {
            return TrainingDay(true, Am.RECOVERY, Pm.REST, Load.REST) }

        // Бассейн — если день в списке бассейна и бассейн есть
        if (dow in SettingsStore.poolDays(context) && SettingsStore.hasPool(context)) {
            return TrainingDay(false, Am.EASY, Pm.SWIM, Load.MOD)
        }

        // Спортзал — если в включённых днях (без бассейна в этот день)
        val gym = SettingsStore.gymDays(context)
        if (dow in gym && SettingsStore.hasGym(context)) {
            val i = gym.sorted().indexOf(dow)
            // Gym days rotate upper, circuit, lower by position among sorted gym days; with
            // {2,4,6}, day 2 is UPPER, 4 CIRCUIT, 6 LOWER.
            return when (i % 3) {
                0 -> TrainingDay(false, Am.RECOVERY, Pm.UPPER, Load.HARD)
                1 -> TrainingDay(false, Am.RECOVERY, Pm.CIRCUIT, Load.MOD)
                else -> TrainingDay(false, Am.RECOVERY, Pm.LOWER, Load.MOD)
            }
        }

        // Беговой день — распределяем по «свободным» дням по порядку
        val rest = restDow(context)
        // The filter repeats the earlier checks, so ranks count only run days in week order.
        val freeDays = (1..7).filter { d ->
            d != rest
            && !(d in SettingsStore.poolDays(context) && SettingsStore.hasPool(context))
            && !(d in gym && SettingsStore.hasGym(context))
        }
        val runHard = if (phase == Phase.BUILD || phase == Phase.PEAK) Am.INTERVALS else Am.TEMPO
        val rank = freeDays.indexOf(dow)
        // Ranks from 4 on, or a day not found (-1), get an easy mobility day.
        return when (rank) {
            0 -> TrainingDay(false, runHard, Pm.MOBILITY, Load.HARD)
            1 -> TrainingDay(false, Am.LONG, Pm.BARWORK, Load.MOD)  // длинный бег + турник
            2 -> TrainingDay(false, Am.SPRINT, Pm.COMBAT, Load.HARD)
            3 -> TrainingDay(false, Am.EASY, Pm.TECHCOMBAT, Load.EASY)
            else -> TrainingDay(false, Am.EASY, Pm.MOBILITY, Load.EASY)
        }
    }

    fun isDeloadWeek(today: LocalDate): Boolean {
        val p = phaseFor(today)
        if (p == Phase.TAPER) return false
        // Deload falls at 70–76 and 42–48 days before the test; e.g. 45 days out is a deload week,
        // while 70 overlaps the start of BUILD.
        val d = daysToTest(today); return d in 70..76 || d in 42..48
    }
}
