package com.welmetro.app

import kotlin.math.exp
import kotlin.math.ln

object Analytics {
    /** Target nightly sleep, hours. */
    private const val NEED = 8.0

    fun analyze(history: List<HealthRepo.DayMetric>, vo2max: Double?): AnalyticsReport {
        val load = history.map { it.load }

        val workoutDays = load.count { it > 0 }
        // Coverage counts days from the first record holding any signal, so leading empty days do
        // not make the form look reliable.
        val firstReal = history.indexOfFirst { it.load > 0 || it.sleepH != null || it.rhr != null || it.hrv != null }
        val coverage = if (firstReal >= 0) history.size - firstReal else 0
        val formReliable = coverage >= 42

        // CTL / ATL / TSB + series
        var ctl = 0.0; var atl = 0.0; var ctlD = 0.0; var atlD = 0.0; var tsbD = 0.0
        val ctlS = ArrayList<Double>(load.size); val atlS = ArrayList<Double>(load.size)
        // The snapshot is taken before the last day's load is applied, so ctlD, atlD and tsbD
        // describe the state entering the last day, while ctlS and atlS also include it.
        load.forEachIndexed { i, l ->
            if (i == load.lastIndex) { ctlD = ctl; atlD = atl; tsbD = ctl - atl }
            // These are exponential averages with 42- and 7-day constants. Starting from zero with
            // a constant load of 100, day one gives ctl ≈ 2.38 and atl ≈ 14.29.
            ctl += (l - ctl) / 42.0; atl += (l - atl) / 7.0
            ctlS.add(ctl); atlS.add(atl)
        }
        val (formLabel, formAdvice) = if (!formReliable)
            "Копим базу" to "Нужно ~6 недель ежедневных данных, чтобы форма считалась точно."
        else when {
            tsbD > 15 -> "Пик свежести" to "Ты свежий — хорошее время для теста / максимальных усилий."
            tsbD >= 5 -> "Свежий" to "Баланс нагрузки и свежести в норме."
            tsbD >= -10 -> "Оптимально" to "Баланс нагрузки и свежести в норме."
            tsbD >= -25 -> "Продуктивная усталость" to "Так и растёт форма, но следи за сном и HRV."
            else -> "Сильная усталость" to "Накопилась усталость — запланируй разгрузочную неделю."
        }

        // ACWR
        val acute = load.takeLast(7); val chronic = load.takeLast(28)
        val chr = if (chronic.isEmpty()) 0.0 else chronic.average()
        val acwr = if (chr > 0) acute.average() / chr else null
        val acwrLabel = when {
            acwr == null -> "мало данных"
            acwr < 0.8 -> "низкая (недобор)"
            acwr <= 1.3 -> "в норме"
            acwr <= 1.5 -> "повышенная"
            else -> "высокая — осторожно"
        }

        // Monotony / Strain
        val wk = load.takeLast(7); val wsd = sd(wk)
        // Monotony is null for fewer than 2 days or near-identical loads, and strain then follows
        // as null.
        val monotony = if (wsd > 0.01) wk.average() / wsd else null
        val strain = monotony?.let { wk.sum() * it }

        // ── Wellness (HRV / RHR / Sleep) ──
        val prior = history.dropLast(1)
        val recent = history.takeLast(3)
        fun nz(x: Double?) = x != null && x > 0

        val hrvWin = prior.takeLast(7).mapNotNull { it.hrv }.filter { it > 0 }
        // HRV is averaged in log space, so hrvBase is a geometric mean. For 40 and 90 it gives 60,
        // where the plain mean gives 65.
        val hrvLn = hrvWin.map { ln(it) }
        val hrvMeanLn = if (hrvLn.isEmpty()) null else hrvLn.average()
        val hrvSdLn = sd(hrvLn)
        val hrvLast = recent.lastOrNull { nz(it.hrv) }?.hrv
        val hrvBase = hrvMeanLn?.let { exp(it) }
        val hrvCv = if (hrvWin.isEmpty() || hrvWin.average() <= 0) null else sd(hrvWin) * 100 / hrvWin.average()
        val hrvStatus = when {
            hrvMeanLn == null || hrvLast == null -> "нет данных"
            // With fewer than 2 values hrvSdLn is 0, and the status always falls to "в норме".
            hrvSdLn > 0 && ln(hrvLast) < hrvMeanLn - 0.5 * hrvSdLn -> "ниже нормы"
            hrvSdLn > 0 && ln(hrvLast) > hrvMeanLn + 0.5 * hrvSdLn -> "выше нормы"
            else -> "в норме"
        }

        val rhrWin = prior.takeLast(7).mapNotNull { it.rhr?.toDouble() }
        val rhrBase = if (rhrWin.isEmpty()) null else rhrWin.average()
        val rhrLast = recent.lastOrNull { it.rhr != null }?.rhr
        val rhrDelta = if (rhrLast != null && rhrBase != null) (rhrLast - rhrBase).toInt() else null

        val sl14 = history.takeLast(14).mapNotNull { it.sleepH }.filter { it > 0 }
        val avgSleep = if (sl14.isEmpty()) null else sl14.average()
        val sleepDebt = if (sl14.isEmpty()) null else sl14.sumOf { maxOf(0.0, NEED - it) }.coerceAtMost(10.0)
        val lastSleep = recent.lastOrNull { it.sleepH != null }?.sleepH
        val sleepLabel = when {
            avgSleep == null -> "нет данных"
            avgSleep >= 7.5 -> "в балансе"
            avgSleep >= 6.5 -> "лёгкий недосып"
            else -> "хронический недосып"
        }

        // ── Daily Readiness 0–100 (HRV 0.4, RHR 0.25, lastSleep 0.2, 14-day sleep 0.15) ──
        val parts = ArrayList<Pair<Double, Double>>()  // score, weight
        val why = ArrayList<String>()
        if (hrvLast != null && hrvMeanLn != null && hrvSdLn > 0) {
            // Clamping z to ±2 keeps each score within 0..100, since 50 ± 25·2.
            val z = ((ln(hrvLast) - hrvMeanLn) / hrvSdLn).coerceIn(-2.0, 2.0)
            val s = 50 + 25 * z
            parts += s to 0.40; if (s < 45) why += "HRV ниже нормы"
        }
        if (rhrLast != null && rhrBase != null) {
            // A floor of 1 bpm stops a flat baseline from inflating z. z is negated so a higher
            // pulse lowers the score. For base 50 and last 53, z is −3, clamped to −2, giving a
            // score of 0.
            val rhrSd = sd(rhrWin).coerceAtLeast(1.0)
            val z = (-(rhrLast - rhrBase) / rhrSd).coerceIn(-2.0, 2.0)
            val s = 50 + 25 * z
            parts += s to 0.25; if (s < 45) why += "пульс покоя повышен"
        }
        if (lastSleep != null) {
            val z = ((lastSleep - NEED) / 1.0).coerceIn(-2.0, 2.0)
            val s = 50 + 25 * z
            parts += s to 0.20; if (s < 45) why += "мало сна прошлой ночью"
        }
        if (avgSleep != null) {
            val z = ((avgSleep - NEED) / 1.0).coerceIn(-2.0, 2.0)
            val s = 50 + 25 * z
            parts += s to 0.15; if (s < 45) why += "недосып за 2 недели"
        }
        // At least two components are required. Weights are renormalised over the parts present.
        val readiness = if (parts.size < 2) null else {
            val tw = parts.sumOf { it.second }
            var r = (parts.sumOf { it.first * it.second } / tw).toInt()
            // The cap of 40 forces YELLOW or RED when both signals agree.
            if (hrvStatus == "ниже нормы" && (rhrDelta ?: 0) >= 5) r = minOf(r, 40)
            r.coerceIn(0, 100)
        }
        val readinessBand = when { readiness == null -> "нет"; readiness >= 67 -> "GREEN"; readiness >= 34 -> "YELLOW"; else -> "RED" }
        val readinessWhy = if (why.isEmpty()) "Все сигналы в норме." else why.joinToString(", ").replaceFirstChar { it.uppercase() }

        val cooperEst = vo2max?.let { (44.73 * it + 504.9).toInt() }

        return AnalyticsReport(
            history.size, workoutDays, ctlD, atlD, tsbD,
            ctlS, atlS, formReliable, formLabel, formAdvice,
            acwr, acwrLabel, monotony, strain, load,
            hrvLast, hrvBase, hrvCv, hrvStatus, history.map { it.hrv ?: 0.0 },
            rhrLast, rhrBase, rhrDelta, history.map { it.rhr?.toDouble() ?: 0.0 },
            avgSleep, sleepDebt, sleepLabel, history.map { it.sleepH ?: 0.0 },
            readiness, readinessBand, readinessWhy,
            vo2max, cooperEst
        )
    }

    private fun sd(xs: List<Double>): Double {
        // This is the sample SD (n−1). Below 2 values it returns 0, which callers treat as no
        // spread.
        if (xs.size < 2) return 0.0
        val m = xs.average(); return kotlin.math.sqrt(xs.sumOf { (it - m) * (it - m) } / (xs.size - 1))
    }
}
