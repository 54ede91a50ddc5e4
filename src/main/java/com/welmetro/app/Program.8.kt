package com.welmetro.app

import android.content.Context
import java.time.LocalDate
import kotlin.math.abs

object Program {

    val customReminders: List<Triple<Int, Int, String>> = emptyList()

    private enum class Am { INTERVALS, EASY, TEMPO, RECOVERY, SPRINT, LONG, SWIM_INT, SWIM_REC }

    enum class Load { HARD, MOD, EASY, REST }

    private enum class Pm { UPPER, COMBAT, LOWER, TECHCOMBAT, CIRCUIT, CORE, SWIM, MOBILITY, REST, BARWORK }

    /** Полный план дня. */
    fun planFor(context: Context, today: LocalDate): List<ScheduleEvent> {
        // Three exclusive branches: a duty day, the day after a duty, and a normal day. Each one
        // returns its events sorted by minute of day, so the order in which they are added does
        // not matter.
        val list = mutableListOf<ScheduleEvent>()
        val ds = SettingsStore.dutyStart(context)
        val de = SettingsStore.dutyEnd(context)

        // ДЕНЬ НАРЯДА (не является workDayPlan — отдельный формат).
        if (DutyStore.isDuty(context, today)) {
            // Wake is 90 min before duty start, never earlier than 05:00. For example, with duty
            // at 06:00, 04:30 is raised to 05:00. The meal below uses a 05:15 floor, so it always
            // lands 15 min after wake.
            planForAddM(list, (ds - 90).coerceAtLeast(5 * 60), EventType.WAKE,
                "Подъём перед нарядом",
                "Наряд в ${fmt(ds)} — встань минимум за 1,5 ч (в ${fmt((ds - 90).coerceAtLeast(5 * 60))}). Спокойно соберись, не в спешке.")
            planForAddM(list, (ds - 75).coerceAtLeast(5 * 60 + 15), EventType.MEAL, "Перед нарядом — поесть плотно",
                "Заступаешь в ${fmt(ds)}, до ${fmt(de)} завтра. Сложные углеводы + белок. " +
                    "С собой: вода 2 л, орехи, банан, протеин-батончик. Завтра после наряда — выходной.")

            planForAddM(list, ds, EventType.MOBILITY, "Заступаешь в наряд (${fmt(ds)})", "До ${fmt(de)} завтра — полноценных тренировок нет, береги силы. " +
                    "Пей воду 2–2,5 л, двигайся в паузах (ходьба, лёгкая разминка).")
            planForAdd(list, 13, 30, EventType.MEAL, "Питание в наряде",
                "Поешь нормально: белок + сложные углеводы. Перекусы — орехи, банан, батончик.")
            planForAdd(list, 19, 0, EventType.MEAL, "Ужин в наряде", "Не пропускай. Белок + углеводы, чтобы не сесть к ночи.")
            planForAdd(list, 22, 0, EventType.MOBILITY, "Микро-разминка (если есть пауза)",
                "5–10 мин: суставная, приседания, отжимания, растяжка — чтобы не закостенеть. Без нагрузки.")
            // These two slot times must stay identical to the wake and meal expressions above, or
            // supplements drift off their events. On a duty day only wake and breakfast
            // supplements are placed, and caffeine is never suggested.
            appendSupps(context, list, caffeine = false, slotMin = { slot ->
                when (slot) {
                    Slot.WAKE -> (ds - 90).coerceAtLeast(5 * 60)
                    Slot.BREAKFAST -> (ds - 75).coerceAtLeast(5 * 60 + 15)
                    else -> null
                }
            })
            // Supplements are appended last and out of time order, so sorting by hour * 60 +
            // minute restores chronological order.
            return list.sortedBy { it.hour * 60 + it.minute }
        }

        // ОБЫЧНЫЙ ДЕНЬ
        val p = phaseFor(today)
        val hasGym = SettingsStore.hasGym(context)
        val dow = today.dayOfWeek.value
        val eq = Equip(hasGym, SettingsStore.hasBar(context), SettingsStore.hasDips(context),
            SettingsStore.hasVest(context), SettingsStore.hasDumbbells(context), SettingsStore.hasBike(context),
            SettingsStore.hasBench(context), SettingsStore.hasRope(context))
        val bw = ProfileStore.active(context).weightKg
        val eRM = benchERM(context)

        // ПОСЛЕ НАРЯДА (вчера был наряд) — заменяет все тренировки на день
        if (DutyStore.isDuty(context, today.minusDays(1))) {
            val (rt, rd) = amDesc(Am.RECOVERY, p)
            // Расписание сдвигается от времени ОКОНЧАНИЯ наряда (de).
            val poolDay = today.dayOfWeek.value in SettingsStore.poolDays(context) &&
                SettingsStore.hasPool(context)
            // 23:30 is the latest slot for every event except sleep.
            val cap = 24 * 60 - 30
            // Each step is at least a fixed clock time and at least a gap after the previous step,
            // capped at 23:30 (sleep at 23:59). For example, de = 09:00 gives breakfast 09:30,
            // lunch 14:00, snack 16:00, session 17:00, dinner 20:00, sleep 21:30. A late de such
            // as 22:00 collapses lunch through dinner onto 23:30.
            val breakfast = (de + 30).coerceAtMost(24 * 60 - 30)
            val lunch = maxOf(14 * 60, breakfast + 150).coerceAtMost(24 * 60 - 30)
            val snack = maxOf(16 * 60, lunch + 90).coerceAtMost(24 * 60 - 30)
            val rec = maxOf(17 * 60, snack + 45).coerceAtMost(24 * 60 - 30)
            val dinner = maxOf(20 * 60, rec + 120).coerceAtMost(24 * 60 - 30)
            val sleep = maxOf(21 * 60 + 30, dinner + 60).coerceAtMost(24 * 60 - 1)

            planForAddM(list, de, EventType.WAKE, "Сменился с наряда (${fmt(de)})",
                "Спал ~4 ч. Сегодня ВЫХОДНОЙ после наряда — никакой жести. Поешь, попей воды и поспи днём 1–2 ч.")

            planForAddM(list, breakfast, EventType.MEAL, "Завтрак после наряда",
                "Первый нормальный приём: 150–200 г белка + сложные углеводы + овощи. Восполни ресурс.")

            planForAddM(list, lunch, EventType.MEAL, "Обед", "Сложные углеводы + белок + овощи. После — дневной сон 1–2 ч, добираем недосып.")
            planForAddM(list, snack, EventType.SNACK, "Перекус", "Творог/йогурт + фрукт. Держим белок.")

            val pdReady = ReadinessStore.level(context, today)
            // RED or YELLOW readiness replaces the session even on a pool day. The pool is used
            // only when readiness is neither.
            if (pdReady == "RED") planForAddM(list, rec, EventType.MOBILITY, "Полный отдых (красная готовность)",
                "🔴 Чек готовности: красный. Сегодня БЕЗ тренировки — только сон, еда, лёгкая мобильность 10 мин. Восстанавливаемся.")
            else if (pdReady == "YELLOW") planForAddM(list, rec, EventType.MOBILITY, "Только мобильность (жёлтая готовность)",
                "🟡 Чек готовности: жёлтый. Без бега/бассейна — 15 мин мягкой мобильности и растяжки, прогулка. Не нагружаемся.")
            else if (poolDay) planForAddM(list, rec, EventType.TRAINING, "Лёгкое восстановление · Бассейн",
                "ТОЛЬКО восстановление: 20–30 мин спокойного плавания, дыхание, мягкая растяжка в воде. Без скорости.")
            else planForAddM(list, rec, EventType.TRAINING, "Лёгкое восстановление · $rt",
                "После наряда — только лёгкое, без жести:\n$rd")

            planForAddM(list, dinner, EventType.MEAL, "Ужин", "Белок + углеводы + овощи. Без тяжёлого жирного на ночь.")
            planForAddM(list, sleep, EventType.SLEEP, "Ранний отбой", "Отсыпайся — недосып с наряда добираем сегодня.")
            for ((h, m, t) in customReminders) planForAdd(list, h, m, EventType.SUPPLEMENT, t, "Личное напоминание (добавлено вручную).")
            appendSupps(context, list, caffeine = false, slotMin = { slot ->
                when (slot) {
                    Slot.WAKE, Slot.BREAKFAST -> breakfast
                    Slot.LUNCH -> lunch
                    // Post-session supplements come 30 min after the session, also capped at
                    // 23:30.
                    Slot.POST_TRAIN -> (rec + 30).coerceAtMost(cap)
                    Slot.DINNER -> dinner
                    Slot.BEDTIME -> sleep
                    else -> null
                }
            })
            return list.sortedBy { it.hour * 60 + it.minute }
        }

        // Тренировочный день или день отдыха по расписанию.
        val yellowLevel = "YELLOW"
        // offDay means no work today, which is separate from td.rest. It only changes timing and
        // wording.
        val offDay = dow in SettingsStore.offDays(context)
        val td = trainingDay(context, dow, p)

        val deload = isDeloadWeek(today)
        val ready = ReadinessStore.level(context, today)
        // КРАСНАЯ ГОТОВНОСТЬ = умный отдых. Применяем ТОЛЬКО если эта сессия
        // была бы тренировкой (не rest-день). В «чистый» выходной — показываем
        // обычное содержимое, иначе пользователь увидит «ОТДЫХ ВМЕСТО ТРЕНИРОВКИ»,
        // будто должен тренироваться, хотя тренировки сегодня нет физически.
        val redRest = ready == "RED" && !td.rest
        // Both a scheduled rest day and a RED-readiness training day skip this block and fall
        // through to the rest-day plan at the end. redRest picks the wording there.
        if (!td.rest) {
        if (ready != "RED") {
            var am = td.am
            val pm = td.pm
            var load = td.load
            val yellow = ready == yellowLevel
            // Only HARD days are softened. The morning becomes EASY and the load becomes MOD,
            // while pm stays unchanged. MOD and EASY days are left as they are.
            if ((deload || yellow) && load == Load.HARD) { am = Am.EASY; load = Load.MOD }
            val pmT = pmTimeFor(context, pm, offDay)
            val dp = if (offDay) offDayPlan(pmT) else workDayPlan(context, pmT)

            // The afternoon session counts as "day" rather than "evening" when it starts before
            // 15:00. This drives titles, the lunch note and the second-snack rule.
            val midday = dp.pmTrain < 15 * 60
            val gymFocus = pm in listOf(Pm.UPPER, Pm.LOWER, Pm.CIRCUIT) && hasGym
            // Caffeine is judged from the already-downgraded am and load. rest is false because
            // this branch only runs on training days.
            val cafOk = caffeineDay(TrainingDay(false, am, pm, load))

            val (amT, amD0) = amDesc(am, p)
            val (pmT2, pmD0) = pmDesc(pm, p, eq, eRM, bw)
            val wx = weatherNoteFor(context, today)
            val deloadNote = if (deload) "🔻 Разгрузочная неделя: режь объём ~на 45% (меньше подходов/серий), темп и вес держи. Плановая разгрузка — восстанавливаемся." else ""
            val readyNote = if (ready == yellowLevel) "🟡 Готовность так себе: интенсивность снижена — объём/темп легче, без отказа." else if (ready == "GREEN") "🟢 Готов — тренируйся по плану." else ""
            val amD = listOf(if (offDay) "Выходной от работы — тренируйся когда удобно. Сегодня: ${loadLabel(load)}." else "Рабочий день (на работу к ${fmt(SettingsStore.workStart(context))}, домой к ${fmt(SettingsStore.workEnd(context))}). Утро — до работы. Сегодня: ${loadLabel(load)}.", readyNote, deloadNote, wx, amD0).filter { it.isNotBlank() }.joinToString("\n")
            // The PM text repeats only the yellow note; the green note appears in the morning text
            // alone.
            val pmDesc = listOf(if (yellow) readyNote else "", deloadNote, pmD0).filter { it.isNotBlank() }.joinToString("\n")
            val pmWhere = when {
                pm == Pm.SWIM -> "Бассейн ${fmt(SettingsStore.poolStart(context))}–${fmt(SettingsStore.poolEnd(context))}."
                gymFocus -> "Зал ${fmt(SettingsStore.gymStart(context))}–${fmt(SettingsStore.gymEnd(context))}."
                pm == Pm.BARWORK -> "Турник/площадка, вечером."
                pm == Pm.MOBILITY -> "Дома, вечером."
                !offDay -> "После работы."
                else -> ""
            }
            val pmTitle = (if (midday) "День · " else "Вечер · ") + pmT2

            val amTrTitle = "Утро · $amT"
            planForAddM(list, dp.wake, EventType.WAKE, "Подъём + гидратация", "400–500 мл воды со щепоткой соли/электролитов. Если утро тяжёлое — банан за 20 мин.")
            planForAddM(list, dp.amTrain, EventType.TRAINING, amTrTitle, amD)
            // ГРИС-ЗЕ-ГРУВ подтягивания GTG — утро+вечер дома, не до отказа.
            if (phaseFor(today) != Phase.TAPER && pm != Pm.BARWORK) {
                planForAdd(list, 7, 0, EventType.MOBILITY, "Подтягивания GTG (раскидай по дню)",
                    "«Грис-зе-грув»: 5–8 подходов по 8–12 повт. (≈40–50% от макса), раскидай по дню — утром и вечером дома, НИКОГДА до отказа. Это главный прирост повторов к тесту почти без усталости (важнее, чем «убиться» подтягиваниями раз в неделю).")
            }
            planForAddM(list, dp.postAm, EventType.HYDRATE, "После утра — гидратация", "Вода + электролиты. Протеин — если он у тебя в миксе (см. напоминание о добавках).")
            planForAddM(list, dp.breakfast, EventType.MEAL, "Завтрак", "Углеводы + белок + жиры (овсянка + 3 яйца + банан)." +
                    if (!offDay) " Успей до выхода на работу." else "")
            planForAddM(list, dp.snack1, EventType.SNACK, if (offDay) "Перекус" else "Перекус (на работе)", "Творог/йогурт + фрукт или протеин. Держим белок и энергию.")
            planForAddM(list, dp.lunch, EventType.MEAL, if (offDay) "Обед" else "Обед (на работе)",
                (if (!offDay) "Обед ${fmt(SettingsStore.lunchStart(context))}–${fmt(SettingsStore.lunchEnd(context))}. " else "") +
                        (if (gymFocus && midday && dp.pmTrain < dp.lunch) "После зала — это твой главный приём: " else "") +
                        "Сложные углеводы + 150–200 г белка + овощи + масло.")
            // On a midday plan the pre-gym snack is dropped if it falls within 45 min of the first
            // snack. abs makes the check independent of which snack comes first.
            if (!midday || abs(dp.snack2 - dp.snack1) >= 45) {
                planForAddM(list, dp.snack2, EventType.SNACK, if (midday) "Перекус перед залом" else "Перекус перед вечером",
                    if (midday) "Лёгкий углевод + кофе/вода за ~1–1,5 ч до зала. Не наедайся."
                    else "Фрукт + орехи или бутерброд с индейкой. Готовимся к вечерней тренировке.")
            }
            // The extra light meal is added only on a non-working day with an evening session.
            if (offDay && !midday) planForAddM(list, dp.preEve, EventType.MEAL, "Лёгкая еда перед вечером",
                "Лёгкие углеводы + немного белка (рис + индейка / тост + яйцо). Не жирное.")

            planForAddM(list, dp.pmTrain, EventType.TRAINING, pmTitle,
                listOf(pmWhere, pmDesc).filter { it.isNotBlank() }.joinToString("\n"))
            planForAddM(list, dp.postPm, EventType.HYDRATE, "После тренировки — вода/восстановление",
                "В тяжёлой работе — изотоник (электролиты + 30–60 г углеводов/час). Вода + белок после.")
            planForAddM(list, dp.dinner, EventType.MEAL, "Ужин", "Белок 150–200 г (рыба/мясо/творог) + углеводы (картофель/рис) + овощи.")

            planForAddM(list, dp.sleep, EventType.SLEEP, "Сон 8–9 ч", "Экраны в сторону, свет тише. Цель 8–9 ч — это снижает травмы и ускоряет прогресс. На ночь ~40 г медленного белка.")
            // Personal reminders use their own fixed hour and minute. Duty days do not include
            // them.
            for ((h, m, t) in customReminders) planForAdd(list, h, m, EventType.SUPPLEMENT, t, "Личное напоминание (добавлено вручную).")
            appendSupps(context, list, caffeine = cafOk, slotMin = { slot ->
                when (slot) {
                    Slot.WAKE -> dp.wake
                    Slot.BREAKFAST -> dp.breakfast
                    Slot.LUNCH -> dp.lunch
                    Slot.POST_TRAIN -> dp.postPm
                    Slot.DINNER -> dp.dinner
                    Slot.BEDTIME -> dp.sleep
                    else -> null
                }
            })
            return list.sortedBy { it.hour * 60 + it.minute }
        }
        // ready == RED и сегодня был бы тренировочный день → умный отдых.
        }

        // ДЕНЬ ОТДЫХА — максимум восстановления.
        planForAddM(list, 8 * 60, EventType.WAKE, if (redRest) "Подъём — красная готовность" else "Подъём (выходной)",
            if (redRest) "🔴 Чек готовности: перегруз/недосып. Сегодня ОТДЫХ вместо тренировки — это умнее, чем добить себя. Завтра войдёшь свежим."
            else "Без будильника-стресса. Сегодня ПОЛНЫЙ отдых — часть программы, не лень: связки и нервная система догоняют именно сегодня.")
        planForAddM(list, 9 * 60, EventType.MEAL, "Завтрак", "Спокойно и сыто. Норму белка (~120–150 г за день) держим и в отдых.")
        val restTitle = if (redRest) "Красный день — отдых + лёгкая мобильность" else "Выходной — отдых + мобильность"
        planForAddM(list, 11 * 60, EventType.MOBILITY, restTitle, pmDesc(Pm.REST, p, eq, eRM, bw).second)
        planForAddM(list, 13 * 60, EventType.MEAL, "Обед", "Сложные углеводы + 150–200 г белка + овощи.")
        planForAdd(list, 16, 0, EventType.SNACK, "Перекус", "Творог/йогурт + фрукт или орехи.")
        planForAddM(list, 20 * 60, EventType.MEAL, "Ужин", "Белок + углеводы + овощи. На ночь ~40 г медленного белка (творог/казеин).")
        planForAddM(list, 22 * 60 + 30, EventType.SLEEP, "Сон 8–9 ч", "Сон — главный восстановитель: меньше травм, лучше адаптация. Цель 8–9 ч.")
        for ((h, m, t) in customReminders) planForAdd(list, h, m, EventType.SUPPLEMENT, t, "Личное напоминание (добавлено вручную).")
        // These slot times repeat the fixed rest-day events above and must change with them. There
        // is no POST_TRAIN slot, so those supplements are not placed.
        appendSupps(context, list, caffeine = false, slotMin = { slot ->
            when (slot) {
                Slot.WAKE -> 8 * 60
                Slot.BREAKFAST -> 9 * 60
                Slot.LUNCH -> 13 * 60
                Slot.DINNER -> 20 * 60
                Slot.BEDTIME -> 22 * 60 + 30
                else -> null
            }
        })
        return list.sortedBy { it.hour * 60 + it.minute }
    }
}
