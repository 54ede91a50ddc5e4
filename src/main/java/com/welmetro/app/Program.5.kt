package com.welmetro.app

import android.content.Context

class Program {

    // ---- Названия упражнений в зависимости от инвентаря ----
    private fun pullN(eq: Equip): String =
        if (eq.bar) "Подтягивания"
        else if (eq.dumbbells) "Тяга гантелей в наклоне" else "Австралийские подтягивания"
    /**
     * Lowercase form for use mid-sentence, with the same bar > dumbbells > fallback priority as
     * pullN.
     */
    private fun pullL(eq: Equip): String =
        if (eq.bar) "подтягивания"
        else if (eq.dumbbells) "тяга гантелей" else "австралийские подтягивания"
    private fun dipsN(eq: Equip): String = if (eq.dips) "Брусья" else "Отжимания на скамье"
    private fun dipsL(eq: Equip): String = if (eq.dips) "брусья" else "отжимания на скамье"
    /**
     * The leading space lets it be appended straight after a name; it is empty without a vest.
     */
    private fun vestS(eq: Equip): String = if (eq.vest) " с жилетом 12 кг" else ""

    // ---------- Жим ----------

    /** Расчётный 1ПМ по формуле Эпли: 1ПМ = вес×(1+reps/30). null, если не задан. */
    fun benchERM(context: Context): Int? {
        val reps = SettingsStore.benchReps(context)
        val bw = ProfileStore.active(context).weightKg
        // Epley with body weight as the load, so this is an estimated bench max. For example, 80
        // kg and 10 reps give 80×(1+10/30)=106.67, rounded to 107. It is null unless both reps and
        // weight are positive.
        return if (reps > 0 && bw > 0) Math.round(bw * (1.0 + reps / 30.0)).toInt() else null
    }

    /** Сколько раз выжмешь свой вес (bw) если умеешь 1ПМ (eRM) — обратная формула Эпли. */
    fun benchPredictedReps(eRM: Int, bw: Int): Int =
        Math.round((eRM.toDouble() / bw - 1.0) * 30.0).toInt().coerceAtLeast(1)

    /** Округление рабочего веса до 2,5 кг. */
    private fun kg(x: Double): String {
        // Rounds to the nearest 2.5 kg. For example, 107×0.72=77.04 becomes 77.5.
        val r = Math.round(x / 2.5) * 2.5
        // Whole values print without a fraction, and others get a comma separator ("77,5 кг").
        return if (r % 1.0 == 0.0) "${r.toInt()} кг" else "%.1f кг".format(r).replace('.', ',')
    }

    /** Замена жима, когда нет скамьи: гантели или отжимания. */
    private fun benchSub(p: Phase, eq: Equip, volume: Boolean): String {
        if (eq.dumbbells) {
            // These `when` expressions cover every Phase, so a new phase must be added to each
            // one.
            val base = when (p) {
                Phase.BASE -> if (volume) "Жим гантелей лёжа 4×10" else "Жим гантелей лёжа 4×8"
                Phase.BUILD -> if (volume) "Жим гантелей 4×8" else "Жим гантелей 4×6 тяжело"
                Phase.PEAK -> if (volume) "Жим гантелей 4×8 + отжимания на МАКС" else "Жим гантелей 4×5"
                Phase.SHARPEN -> if (volume) "Отжимания на МАКС (тест-замена жима)"
                    else "Жим гантелей 4×4 свежо"
                Phase.TAPER -> "Жим гантелей 3×8 лёгкий"
            }
            return "$base (нет скамьи — замена гантелями)"
        }
        val alt = when (p) {
            Phase.BASE -> "Отжимания 4×15 + щучкой 3×10"
            Phase.BUILD -> "Отжимания (ноги выше) 5×12"
            Phase.PEAK -> "Отжимания на МАКС (тест-замена жима) + взрывные 4×8"
            Phase.SHARPEN -> "Отжимания на МАКС (тест-замена жима)"
            Phase.TAPER -> "Отжимания 2×12 лёгкие"
        }
        return "$alt (нет скамьи — замена отжиманиями)"
    }

    /** Тяжёлые жимы под фазу. Без eRM — текст без рабочего веса. */
    private fun benchHeavy(p: Phase, eRM: Int?, bw: Int, eq: Equip): String {
        // Without a bench, eRM is ignored and a dumbbell or push-up substitute is returned.
        if (!eq.bench) return benchSub(p, eq, volume = false)
        if (eRM == null) {
            val base = when (p) {
                Phase.BASE -> "Жим лёжа 4×6 (пауза на груди)"
                Phase.BUILD -> "Жим лёжа 5×5 тяжело"
                Phase.PEAK -> "Жим лёжа 4×3 тяжело"
                Phase.SHARPEN -> "Жим лёжа 6×2 быстро"
                Phase.TAPER -> "Жим лёжа 3×3 лёгкий"
            }
            return "$base (задай макс повторов в профиле — посчитаю рабочий вес)"
        }
        return when (p) {
            Phase.BASE -> "Жим лёжа 4×6 @ ${kg(eRM * 0.72)} (пауза на груди, техника)"
            Phase.BUILD -> "Жим лёжа 5×5 @ ${kg(eRM * 0.80)} (последний — 1 в запасе)"
            Phase.PEAK -> "Жим лёжа 4×3 @ ${kg(eRM * 0.85)} (держим силу)"
            Phase.SHARPEN -> "Жим лёжа 6×2 @ ${kg(eRM * 0.80)} быстро, взрывной разгон"
            Phase.TAPER -> "Жим лёжа 3×3 @ ${kg(eRM * 0.75)} свежо, без отказа"
        }
    }

    /** Объёмные подходы под фазу; в PEAK и SHARPEN — подход на МАКС со своим весом. */
    private fun benchVolume(p: Phase, eRM: Int?, bw: Int, eq: Equip): String {
        if (!eq.bench) return benchSub(p, eq, volume = true)
        if (eRM == null) {
            val base = when (p) {
                Phase.BASE -> "Жим лёжа 4×10 (объём, полная амплитуда)"
                Phase.BUILD -> "Жим лёжа 4–5×8 (объём)"
                Phase.PEAK -> "Жим на свой вес ($bw кг) — 1 подход на МАКС (в раме/со страховкой!) + 2 добивки"
                Phase.SHARPEN -> "Жим на свой вес ($bw кг) — тест-подход на МАКС (в раме/со страховкой!)"
                Phase.TAPER -> "Жим лёжа 3×5 лёгкий"
            }
            return "$base (задай макс повторов в профиле для точного веса)"
        }
        // Inverse Epley at body weight. For example, eRM 107 and bw 80 give (107/80−1)×30≈10. An
        // eRM at or below bw still yields at least 1.
        val pr = benchPredictedReps(eRM, bw)
        return when (p) {
            Phase.BASE -> "Жим лёжа 4×10 @ ${kg(eRM * 0.62)} (темп, полная амплитуда)"
            Phase.BUILD -> "Жим лёжа 4–5×8 @ ${kg(eRM * 0.71)} (1–2 в запасе)"
            // PEAK and SHARPEN load the bar with body weight rather than a percentage of eRM, and
            // the back-off sets use 90% of bw.
            Phase.PEAK -> "Жим на свой вес ($bw кг): 1 подход на МАКС (цель ~$pr повт.) + 2 добивки @ ${kg(bw * 0.9)}. В раме/со страховкой, закрытый хват."
            Phase.SHARPEN -> "Жим на свой вес ($bw кг): 1 тест-подход на МАКС (цель ~$pr повт.). В раме/со страховкой, закрытый хват."
            Phase.TAPER -> "Жим лёжа 3×5 @ ${kg(eRM * 0.70)} лёгкий, без отказа"
        }
    }

}
