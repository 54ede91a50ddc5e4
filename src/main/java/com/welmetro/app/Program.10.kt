package com.welmetro.app

import android.content.Context
import java.time.LocalDate
import java.time.LocalTime

object Program {

    // Русские имена дней, матчатся по dayOfWeek.value (1=Пн..7=Вс)
    private val RU_DOW_FULL = listOf("Понедельник","Вторник","Среда","Четверг","Пятница","Суббота","Воскресенье")

    enum class Load { HARD, MOD, EASY, REST }

    private enum class Am { INTERVALS, EASY, TEMPO, RECOVERY, SPRINT, LONG, SWIM_INT, SWIM_REC }
    private enum class Pm { UPPER, COMBAT, LOWER, TECHCOMBAT, CIRCUIT, CORE, SWIM, MOBILITY, REST, BARWORK }

    fun tomorrowBrief(context: Context, today: LocalDate): TomorrowBrief {
        val d = today.plusDays(1)
        val wd = RU_DOW_FULL[d.dayOfWeek.value - 1]
        val sched = planFor(context, d)
        // Wake time is the WAKE event, else the earliest event, else 06:00.
        val wake = sched.firstOrNull { it.type == EventType.WAKE }?.time
            ?: sched.minByOrNull { it.time }?.time ?: LocalTime.of(6, 0)

        // Duty is checked before post-duty, so a second duty day in a row is still shown as duty.
        if (DutyStore.isDuty(context, d)) {
            val start = SettingsStore.dutyStart(context)
            // Подъём за 1,5 ч до заступления, но не раньше 5:00
            val earlyMid = (start - 90).coerceAtLeast(300)
            val earlyWake = LocalTime.of(earlyMid / 60, earlyMid % 60)
            return TomorrowBrief(
                wd,
                earlyWake,
                "Наряд (24 ч)", "тренировок нет",
                "Заступаешь в ${fmt(start)} — подъём за 1,5 ч (в ${fmt(earlyMid)}), поешь плотно. Сегодня выспись.",
                "Завтра НАРЯД"
            )
        }
        if (DutyStore.isDuty(context, d.minusDays(1))) {
            val end = SettingsStore.dutyEnd(context)
            return TomorrowBrief(
                wd, wake,
                "После наряда", "лёгкое восстановление",
                "Сменишься ~${fmt(end)}, день выходной — только лёгкое восстановление, отсыпайся.",
                "После наряда"
            )
        }
        // Titles come from focusFor, while the purpose comes from trainingDay.
        val (am, pm) = focusFor(context, d)
        val td = trainingDay(context, d.dayOfWeek.value, phaseFor(d))
        val purpose = if (td.rest)
            "полный отдых — восстановление, это часть плана" else amPurpose(td.am)
        return TomorrowBrief(
            wd, wake, am, pm,
            purpose, ""
        )
    }

    /**
     * Сколько ФОРМ-единиц списать в ОДИН приём (шт или г).
     */
    private fun amountPerIntake(context: Context, id: String, dose: String, form: String): Double {
        val mgTarget = SuppDose.doseToMg(dose)
        return when (form) {
            "powder" -> (mgTarget ?: 0.0) / 1000.0
            "cap", "tab" -> {
                val per = SuppFormStore.mg(context, id).toDouble()
                // An unparsed dose or unknown mg per unit falls back to one unit per intake.
                if (mgTarget == null || per <= 0) 1.0
                else { val q = mgTarget / per; if (q < 0.75) 1.0 else Math.round(q).toDouble().coerceAtLeast(1.0) }
            }
            else -> 0.0
        }
    }

    /**
     * Расход закупаемых единиц за день по графику связки (SuppPlan) с учётом наряда,
     * дня после наряда, отдыха и кофеинового дня.
     */
    fun suppDailyAmount(context: Context, id: String, supp: Supp, date: LocalDate): Double {
        val form = SuppFormStore.form(context, id)
        if (form.isBlank()) return 0.0
        val duty = DutyStore.isDuty(context, date)
        val postDuty = DutyStore.isDuty(context, date.minusDays(1))
        val readiness = ReadinessStore.level(context, date)
        val td0 = if (duty || postDuty) null else trainingDay(context, date.dayOfWeek.value, phaseFor(date))
        // A RED readiness turns a planned training day into rest, which limits the slots below.
        val rest = td0?.rest == true || (td0 != null && readiness == "RED")
        // A deload week or YELLOW readiness lowers a HARD day to EASY/MOD, so caffeineDay sees the
        // lighter day.
        val td = if (td0 != null && !rest && (isDeloadWeek(date) || readiness == "YELLOW") && td0.load == Load.HARD)
            td0.copy(am = Am.EASY, load = Load.MOD) else td0
        val capOn = td != null && !rest && caffeineDay(td)
        var total = 0.0
        for ((slot, dose) in SuppPlan.scheduleFor(id, supp)) {
            if (slot == Slot.CAFFEINE_AM && !capOn) continue
            // On duty only meal slots are taken; the day after duty drops the morning training
            // slots.
            if (duty && slot !in listOf(Slot.BREAKFAST, Slot.LUNCH, Slot.DINNER)) continue
            if (postDuty && slot in listOf(Slot.CAFFEINE_AM, Slot.PRE_AM, Slot.POST_AM)) continue
            if (rest && slot !in listOf(Slot.BREAKFAST, Slot.LUNCH, Slot.DINNER, Slot.NIGHT)) continue
            total += amountPerIntake(context, id, dose, form)
        }
        return total
    }

    /**
     * Оценка запаса связки: расход по графику от даты ввода остатка, средний расход в день
     * на ближайшую неделю и когда пора заказать (с запасом 3 дня).
     * Возвращает null, если связка не найдена или не введена форма/остаток.
     */
    fun suppStatus(context: Context, id: String): SuppStatus? {
        val supp = SuppRepo.byId(context, id) ?: return null
        val form = SuppFormStore.form(context, id)
        if (form.isBlank()) return null
        val stock = SuppStockStore.amount(context, id)
        if (stock <= 0) return null
        val unit = if (form == "powder") "г" else "шт"

        val today = LocalDate.now()
        val stockDate = SuppStockStore.date(context, id) ?: today
        // Расход между датой закупки и сегодня
        var spent = 0.0
        var d = stockDate; var guard = 0
        // The 730-day cap bounds the loop for an old stock date; a stock date in the future spends
        // nothing.
        while (d.isBefore(today) && guard < 730) { spent += suppDailyAmount(context, id, supp, d); d = d.plusDays(1); guard++ }
        val remaining = (stock - spent).coerceAtLeast(0.0)
        // среднее по следующей неделе
        var week = 0.0; for (i in 0..6) week += suppDailyAmount(context, id, supp, today.plusDays(i.toLong()))
        val avg = week / 7.0
        // Remaining 30 at 2.5 per day gives 12 days; with no planned use there is no estimate.
        val days = if (avg <= 0) null else Math.floor(remaining / avg).toInt()
        // Reorder 3 days before running out, never earlier than today: 12 days gives today + 9.
        val reorder = days?.let { today.plusDays((it - 3).coerceAtLeast(0).toLong()) }
        return SuppStatus(remaining, avg, days, reorder, unit)
    }

    /**
     * Сетка недели: 7 дней × (AM, PM) + место/время.
     * Дни наряда и отдыха — с человекочитаемой отметкой.
     */
    fun weekSessions(context: Context): List<DaySession> {
        val today = LocalDate.now()
        // Monday of the current week: a Wednesday (value 3) goes back 2 days.
        val monday = today.minusDays((today.dayOfWeek.value - 1).toLong())
        val dowShort = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")
        val bw = ProfileStore.active(context).weightKg
        val eRM = benchERM(context)
        val hasGym = SettingsStore.hasGym(context)
        val eq = Equip(
            hasGym, SettingsStore.hasBar(context), SettingsStore.hasDips(context),
            SettingsStore.hasVest(context), SettingsStore.hasDumbbells(context),
            SettingsStore.hasBike(context), SettingsStore.hasBench(context),
            SettingsStore.hasRope(context)
        )
        return (1..7).map { dow ->
            val date = monday.plusDays((dow - 1).toLong())
            val phase = phaseFor(date)
            // Same order as in tomorrowBrief: duty first, then the day after duty.
            if (DutyStore.isDuty(context, date)) {
                DaySession(
                    RU_DOW_FULL[dow - 1], dowShort[dow - 1],
                    "Наряд",
                    "Наряд 24 ч — тренировок нет. Еда по возможности, вода, лёгкая мобилизация в паузах.",
                    "Наряд",
                    "Заступаешь на сутки, без тренировки.",
                    "Весь день", true, Load.REST
                )
            } else if (DutyStore.isDuty(context, date.minusDays(1))) {
                DaySession(
                    RU_DOW_FULL[dow - 1], dowShort[dow - 1],
                    "После наряда",
                    "Восстановление после суток: лёгкая активность, сон, белок. Без интенсива.",
                    "Восстановление",
                    "Лёгкая мобилизация/прогулка, без нагрузки.",
                    "Весь день", true, Load.REST
                )
            } else {
                val td = trainingDay(context, dow, phase)
                if (td.rest) {
                    val rd = pmDesc(Pm.REST, phase, eq, eRM, bw).second
                    DaySession(
                        RU_DOW_FULL[dow - 1], dowShort[dow - 1],
                        "Отдых",
                        "ПОЛНЫЙ выходной — восстановление, без тренировки. Это часть программы.",
                        "Восстановление",
                        rd, "Весь день", true, Load.REST
                    )
                } else {
                    val (amT, amD) = amDesc(td.am, phase)
                    val (pmT, pmD) = pmDesc(td.pm, phase, eq, eRM, bw)
                    // The gym time is used only for these PM types and only if a gym is set.
                    val isGym = td.pm in listOf(Pm.UPPER, Pm.LOWER, Pm.CIRCUIT) && hasGym
                    // Branch order matters: SWIM is checked before the gym.
                    val pmWhen = when {
                        td.pm == Pm.SWIM -> "Бассейн " + fmt(SettingsStore.poolStart(context))
                        isGym -> "Зал " + fmt(SettingsStore.gymStart(context)) + "–" + fmt(SettingsStore.gymEnd(context))
                        td.pm == Pm.BARWORK -> "Турник/площадка"
                        td.pm == Pm.MOBILITY -> "Дома, вечером"
                        else -> "Вечер"
                    }
                    DaySession(
                        RU_DOW_FULL[dow - 1], dowShort[dow - 1], amT, amD, pmT,
                        pmD, pmWhen, false, td.load
                    )
                }
            }
        }
    }
}
