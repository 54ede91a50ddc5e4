package com.welmetro.app

import android.content.Context
import java.time.LocalDate

/**
 * Вся программа подготовки: фазы, план тренировок на каждый день и расписание
 * тренировки → еда → сон.
 */
object Program {

    // ---------- фазы ----------
    enum class Phase(val rus: String, val about: String) {
        BASE("Фаза 1 · База", "аэробная база, технически и нетехнически"),
        BUILD("Фаза 2 · Нагрузка", "интервалы + силовая/гипертрофия"),
        PEAK("Фаза 3 · Пик", "соревновательный уровень соревнуемых дисциплин"),
        SHARPEN("Фаза 4 · Заострение", "все кросс-дивизионные нормативы, групповые военные"),
        TAPER("Фаза 5 · Сдача", "снижение объёма, свежие ноги, глазомер")
    }

    /** Дата контрольных нормативов. */
    val TEST_DATE: LocalDate = LocalDate.of(2026, 6, 19)

    /** Границы фаз в днях до TEST_DATE. */
    fun phaseFor(today: LocalDate): Phase {
        // Difference in whole calendar days, so the time of day plays no part. It is negative once
        // today is past TEST_DATE.
        val days = TEST_DATE.toEpochDay() - today.toEpochDay()
        return when {
            // Checked top-down, so each branch keeps only its own band: more than 49 days is BASE,
            // 22–49 BUILD, 8–21 PEAK, 1–7 SHARPEN, and the test day itself or anything after it is
            // TAPER.
            days > 49 -> Phase.BASE
            days > 21 -> Phase.BUILD
            days > 7 -> Phase.PEAK
            days > 0 -> Phase.SHARPEN
            else -> Phase.TAPER
        }
    }

    /**
     * range is display text only; nothing parses it back into dates.
     */
    data class PhaseRow(val name: String, val about: String, val range: String, val isCurrent: Boolean)

    /** Пять фаз с диапазонами дат, отсчитанными от TEST_DATE. */
    fun phaseRows(today: LocalDate): List<PhaseRow> {
        /**
         * The current row is chosen by phaseFor's thresholds, not by the date text shown in each
         * row.
         */
        val cur = phaseFor(today)
        val t = TEST_DATE
        /**
         * Day and month only, zero-padded, with no year: 5 June becomes "05.06".
         */
        fun fmt(d: LocalDate) = "%02d.%02d".format(d.dayOfMonth, d.monthValue)
        return listOf(
            PhaseRow(Phase.BASE.rus, Phase.BASE.about,
                "до ${fmt(t.minusDays(70))}", cur == Phase.BASE),
            PhaseRow(Phase.BUILD.rus, Phase.BUILD.about,
                "${fmt(t.minusDays(70))}–${fmt(t.minusDays(50))}", cur == Phase.BUILD),
            PhaseRow(Phase.PEAK.rus, Phase.PEAK.about,
                "${fmt(t.minusDays(49))}–${fmt(t.minusDays(22))}", cur == Phase.PEAK),
            PhaseRow(Phase.SHARPEN.rus, Phase.SHARPEN.about,
                "${fmt(t.minusDays(21))}–${fmt(t.minusDays(8))}", cur == Phase.SHARPEN),
            PhaseRow(Phase.TAPER.rus, Phase.TAPER.about,
                "${fmt(t.minusDays(7))}–${fmt(t)}", cur == Phase.TAPER)
        )
    }

    // ---------- сессия дня ----------
    enum class Load { HARD, MOD, EASY, REST }
    /** Тип утренней тренировки (для подбора питания). */
    private enum class Am { INTERVALS, EASY, TEMPO, RECOVERY, SPRINT, LONG, SWIM_INT, SWIM_REC }

    /**
     * A day saved in TrainingDayStore wins over the phase's default plan. dow is ISO day-of-week
     * (Monday = 1 … Sunday = 7), and (dow + 6) % 7 maps it to a 0-based index with Monday first: 1
     * → 0, 7 → 6.
     */
    private fun trainingDay(context: Context, dow: Int, phase: Phase): TrainingDay =
        TrainingDayStore.dayFor(context, dow)
            ?: TrainingPlan.newActivePlan(phase).default().days[(dow + 6) % 7]

    data class DaySession(
        val name: String,
        val short: String,
        val amTitle: String,
        val amDetail: String,
        val pmTitle: String,
        val pmDetail: String,
        val pmWhen: String,
        val rest: Boolean,
        val load: Load
    )

    // ---------- расписание одного дня ----------
    private data class DayPlan(
        val wake: Int,
        val amTrain: Int, val postAm: Int,
        val breakfast: Int, val snack1: Int, val lunch: Int,
        val snack2: Int, val preEve: Int, val pmTrain: Int, val postPm: Int,
        val dinner: Int, val sleep: Int
    )

    fun setDayNote(context: Context, date: LocalDate, note: String) =
        DayNoteStore.setNote(context, date, note)

    fun customReminders(context: Context, date: LocalDate): List<CustomReminder> =
        ReminderStore.forDate(context, date)

    val nutrition: List<Pair<String, String>> =
        listOf(
            "Кофе / вода (натощак)" to "Стакан воды, кофе окрепче после еды",
            "Завтрак (до АМ-тренировки/после)" to "Белок + сложные углеводы (гречка/овсянка, яйца/творог, банан)",
            "Завтрак (лёгко тренироваться без тяжести)" to "Жидкий/полу: Pureless/гейнер + ложка творога/банан (работает уже через 10–15 мин, ничего не тяжелит). 2–3 ч до ПМ-старта — тогда полноценный приём пищи в камере.",
            "Обед" to "Крупа/картошка ИЛИ паста + белок + овощи",
            "Перекус-1" to "Фрукт, орехи, кефир, сэндвич",
            "Ужин" to "Белок + овощи + углеводы в достатке (крупа/паста/рис), учитывать длинный бег",
            "Перекус-2" to "Небольшой белково-углеводный приём после кросс-тренировки — настоящий ужин уже в минн.",
            "Перед сном" to "Кефир/творог/казеин — медленный белок",
            "Вода ~40 мл/кг" to "5 л лисичное силу в день",
            "Без шоколада" to "Тяжёлый шоколад-кофемашинный сироп, в камере взрывается. Термоядерные энергогели"
        )

    val dietStyles: List<DietStyle> = emptyList()

    /** Питание на сегодня: наряд, день после наряда, отдых, длинный бег или обычная тренировка. */
    fun todayNutrition(context: Context, today: LocalDate, baseCalories: Int, baseCarbs: Int): NutriDay {
        // Duty days are checked before the training plan, so a duty day never gets training-day
        // numbers, even on a rest or long-run day.
        if (DutyStore.isDuty(context, today)) {
            // Example: 2800 kcal and 400 g carbs become 2500 kcal and 240 g. toInt truncates
            // toward zero.
            return NutriDay("Наряд", baseCalories - 300, (baseCarbs * 0.6).toInt(),
                "Ешь по голоду: белок + сложные углеводы. Без спортрежима.")
        }
        // Reached only when today is not a duty day. The day after duty keeps the base numbers
        // unchanged.
        if (DutyStore.isDuty(context, today.minusDays(1))) {
            return NutriDay("После наряда — восстановление", baseCalories, baseCarbs,
                "Нормальная еда, упор на белок и сон. Без перегруза.")
        }
        val td = trainingDay(context, today.dayOfWeek.value, phaseFor(today))
        // A RED readiness level turns a planned training day into a rest day for nutrition,
        // whatever the plan says.
        val rest = td.rest || ReadinessStore.level(context, today) == "RED"
        return when {
            // Example: 2800 kcal and 400 g carbs become 2650 kcal and 320 g.
            rest -> NutriDay("Лёгкий день / отдых", baseCalories - 150, (baseCarbs * 0.8).toInt(),
                "Углеводов меньше — день восстановления. Белок держим.")
            // Checked after rest, so a long-run day marked as rest, or forced to rest by RED
            // readiness, gets the rest numbers. Calories rise by 200, for example 2800 to 3000.
            td.am == Am.LONG -> NutriDay("Длинный бег / Купер", baseCalories + 200, (baseCarbs * 1.15).toInt(),
                "Углеводная загрузка: больше круп/риса до и после длинного бега.")
            else -> NutriDay("Тренировочный день", baseCalories, baseCarbs,
                "Углеводы вокруг тренировок (до/после).")
        }
    }

    val supplements: List<Pair<String, String>> =
        listOf(
            "Протеин (природный)" to "белок 0,6–0,8 г/фунт; углеводы 1–1,5 г/кг; жиры 0,55–0,7 г/кг; вода 40 мл/кг",
            "2 мерки" to "«Добавить 30 г (наклоненные) и выровнять»; 4/5 банки — «отпустить» (Ольга — полную, Зоя, Нина)",
            "3 мерки" to "Точно. Полная «ложка-с-горкой» = 3,5 мерки; 1/2 ложки = 1 мерка",
            "1 гот-гейнер" to "Слинк, источники белка в ~1 мерку/150 мл воды (1,5 ч — для крупных зверей)",
            "3 гот-гейнера" to "Точно — выставлено. Гейнер = +3 мерки... (4–5 макалок Агр. = 2 мерки/ложка-с-горкой, +1 к 3 зверям)",
            "Creatine" to "5 г"
        )

    /** Пояснения, почему так. */
    val supplementNotes: List<Pair<String, String>> =
        listOf(
            "Почему 3 мерки" to "Макросы — математика (вес × f × 45 ÷ 9,5). Меньше — недоносил, больше — переел. ~1/3 ежедневного белка появится. Следи: вес ±5 фунтов, сокращения ≤4, спринты 1,5.5 (проверь ±3).",
            "Протеин равно " to "Время между стробоскопом/разрывом круга, иначе хватка ломается раньше, чем ноги (разница — ~10–20 с на длинной окружности).",
            "1 гот-гейнер?" to "Выбор по личным факторам: 1 мерка/ст. = ~4 г белка. Ставит 75%. 1 гот расчётно добавляет +1.184 ккал (использовал: 1 мерка/250 = 17%) от (1.496 выше). Что не стоит не станет, не повысит вес. (ключ — спринты, откуса, попытки, — формулы 720/1 ч). + 1 мерка могут повысить вес рост (2,0 для тонуса, см. /фунт удваивать). /%, /захват, /опорник. /масса. Формула — • прирост 1/2 в день в течит 5–25°C. 1-й усилит 15–30 г (720 г вода). 2–к дню: редко).",
            "Creatine 5 г?" to "Для потенциа проч (см. /фунт). Нет протеина/креатина нет. 5 г выше, тебе — много от получения, нет протеина. Ключ в дневном/"
        )

    val testDay: List<Pair<String, String>> =
        listOf(
            "07:30" to "Приехать (кепка, носки-без-молний, тренинг)",
            "08:00" to "Разминка: гусеница (кат) + 30м туда-назад + конское + 10 Раскачек",
            "09:00" to "ППФ официальный — 2 подхода (за рекорд). ШАГИ: пауза ≥45 с",
            "09:25" to "Отдых 10+ мин — жидкое",
            "09:40" to "Техника: подготовка + 5 Планшетов + 45-сек планка-с-подъёмом + 8 Окружности",
            "10:30" to "Ежедневная рассылка: 10 раз по мешку; §27-слой, 3/3",
            "10:20–11:20" to "ЗАПАСНОЙ КРИТЕРИ. Перепроверка. 1-й-получение метражной в 11:00",
            "11:45" to "ОБЕД — жидкое (гейнер)",
            "12:15" to "ПС ~сотня (505/дверь, 1,5 т) + 8-дорож. плейм-ще + аттестовки",
            "13:15" to "Гражданка: ~цифра офиц. (ЧАС МИНУС ГЕНА)",
            "13:45" to "Комбинация — ВОЕННАЯ",
            "14:00" to "Отчёт; жидкое в 14.40–15"
        )

    /**
     * This property shares its name with the customReminders(context, date) function. Kotlin picks
     * by call form, so a call with arguments reaches ReminderStore and a plain property read
     * returns this fixed list.
     */
    val customReminders: List<Triple<Int, Int, String>> =
        listOf(
            Triple(0, 7, "часы/отчёт по дифпрограмме — и колодки"),
            Triple(6, 7, "проверь потребность Нина-член — и потребность Нина/Петров"),
            Triple(6, 0, "проверь потребность Нина/Петров"),
            Triple(9, 30, "3 мер на звера, стаканы на приготовлениях")
        )
}
