package com.welmetro.app

import android.content.Context
import java.time.LocalDate
import java.time.LocalTime

object Program {

    private enum class Am { INTERVALS, EASY, TEMPO, RECOVERY, SPRINT, LONG, SWIM_INT, SWIM_REC }

    enum class Load { HARD, MOD, EASY, REST }

    private enum class Pm { UPPER, COMBAT, LOWER, TECHCOMBAT, CIRCUIT, CORE, SWIM, MOBILITY, REST, BARWORK }

    /** Добавляет событие, ограничивая часы и минуты допустимым диапазоном. */
    private fun planForAdd(list: MutableList<ScheduleEvent>, h: Int, m: Int, type: EventType, title: String, detail: String) {
        // LocalTime.of throws on an hour outside 0..23 or a minute outside 0..59, so both are
        // clamped first; 25:70 becomes 23:59.
        val t = LocalTime.of(h.coerceIn(0, 23), m.coerceIn(0, 59))
        list.add(ScheduleEvent(t, type, title, detail))
    }

    /** То же по числу минут от начала суток. */
    private fun planForAddM(list: MutableList<ScheduleEvent>, min: Int, type: EventType, title: String, detail: String) =
        planForAdd(list, (min.coerceIn(0, 1439)) / 60, (min.coerceIn(0, 1439)) % 60, type, title, detail)

    // ===== Короткие подписи активностей =====
    private fun amShort(a: Am): String = when (a) {
        Am.INTERVALS -> "интервалы (VO2max)"
        Am.TEMPO -> "пороговый бег"
        Am.EASY -> "лёгкий аэробный бег"
        Am.RECOVERY -> "восстановительная трусца"
        Am.LONG -> "длинный бег / Купер"
        Am.SPRINT -> "спринт + 100 м"
        Am.SWIM_INT, Am.SWIM_REC -> "бег"
    }
    private fun pmShort(pm: Pm): String = when (pm) {
        Pm.UPPER -> "жим + верх (зал)"
        Pm.LOWER -> "сила ноги + кор"
        Pm.COMBAT -> "рукопашка — кондиции"
        Pm.TECHCOMBAT -> "рукопашка — техника"
        Pm.CIRCUIT -> "жим объём + круговая"
        Pm.CORE -> "кор + растяжка"
        Pm.SWIM -> "плавание (бассейн)"
        Pm.MOBILITY -> "восстановление + мобильность"
        Pm.REST -> "полный отдых"
        Pm.BARWORK -> "воркаут: турник + брусья"
    }

    // ===== Чекап готовности =====
    /** RED если плохих ответов 3+ или сумма 6+, YELLOW если плохих 2 или сумма 3+, иначе GREEN. */
    fun readinessLevel(answers: List<Int>): String {
        val total = answers.sum()
        val bad = answers.count { it == 2 }
        return when {
            // Only answers equal to 2 count as bad. Six answers of 1 sum to 6 and give RED with no
            // bad answers; [2, 2, 0] gives YELLOW. An empty list gives GREEN.
            bad >= 3 || total >= 6 -> "RED"
            bad >= 2 || total >= 3 -> "YELLOW"
            else -> "GREEN"
        }
    }

    fun readinessTitle(level: String) = when (level) {
        "GREEN" -> "🟢 Готов"
        "YELLOW" -> "🟡 Так себе"
        "RED" -> "🔴 Перегруз"
        else -> "Чек готовности"
    }

    fun readinessAdvice(level: String) = when (level) {
        "GREEN" -> "Восстановился — тренируйся по плану."
        "YELLOW" -> "Недовосстановление: интенсивность снижена (тяжёлое → лёгкое, объём меньше). Сделай, но без жести и отказа."
        "RED" -> "Перегруз/недосып: сегодня ОТДЫХ или только мобильность. Это умнее, чем добить себя — завтра войдёшь свежим."
        else -> ""
    }

    /** Короткая подпись для главного экрана: нагрузка дня (с учётом duty/готовности). */
    fun loadFor(context: Context, today: LocalDate): String {
        val r = ReadinessStore.level(context, today)
        // RED means rest only on a non-duty day. On a duty day the duty label below wins, even
        // when readiness is RED.
        if (r == "RED" && !DutyStore.isDuty(context, today)) return "отдых по готовности"
        if (DutyStore.isDuty(context, today)) return "наряд (24 ч)"
        // The day after duty overrides the plan, so this check must come before trainingDay.
        if (DutyStore.isDuty(context, today.minusDays(1))) return "после наряда — восстановление"
        val td = trainingDay(context, today.dayOfWeek.value, phaseFor(today))
        // YELLOW lowers only HARD days. MOD, EASY and REST keep their own label.
        if (r == "YELLOW" && td.load == Load.HARD) return "средний (снижено по готовности)"
        return loadLabel(td.load)
    }

    /** Короткий фокус на сегодня для одной строки на главном. */
    fun focusFor(context: Context, today: LocalDate): Pair<String, String> {
        if (DutyStore.isDuty(context, today)) return "Наряд (24 ч)" to "тренировок нет"
        if (DutyStore.isDuty(context, today.minusDays(1))) return "После наряда" to "лёгкое восстановление"
        val td = trainingDay(context, today.dayOfWeek.value, phaseFor(today))
        // Duty checks come first, so a duty date that is also a plan rest day still shows duty.
        if (td.rest) return "Выходной — отдых" to "восстановление"
        return amShort(td.am) to pmShort(td.pm)
    }

    /** Цель по жиму: диапазон от reps+6 до reps+9 повторов. */
    fun benchGoal(reps: Int) = "${reps + 6}–${reps + 9}"

    /** Целевые значения итоговых нормативов (жим — со своим весом из активного профиля). */
    fun testTargets(context: Context): List<TestTarget> {
        val w = ProfileStore.active(context).weightKg
        val reps = SettingsStore.benchReps(context)
        // When reps is zero or negative there is no range, so the goal is the maximum at body
        // weight.
        val bench = if (reps > 0) "${benchGoal(reps)} ($w кг)" else "макс ($w кг)"
        return listOf(
            TestTarget("3 км", "< 11:00"),
            TestTarget("100 м", "< 12,5 с"),
            TestTarget("Подтяг.", "25+"),
            TestTarget("Жим св.вес", bench)
        )
    }

    /** Строка про бег по кэшированной погоде на указанный день. */
    fun weatherNoteFor(context: Context, today: LocalDate): String? =
        WeatherRepo.runNote(WeatherCache.day(context, today))

    /** Назначение утренней активности. */
    private fun amPurpose(a: Am): String = when (a) {
        Am.INTERVALS -> "растим VO2max — мотор для 3 км"
        Am.TEMPO -> "порог — держать быстрый темп без закисления"
        Am.EASY -> "аэробная база, восстановление связок и сосудов"
        Am.RECOVERY -> "восстановление + прехаб связок против травм"
        Am.LONG -> "выносливость и контроль (тест Купера / 3 км)"
        Am.SPRINT -> "скорость и механика под 100 м"
        else -> "общая беговая форма"
    }
}
