package com.welmetro.app

// One part of the Program class: the nested Pm enum and pmDesc, which builds the
// (title, description) pair for a session type and phase. It relies on these members,
// declared in other parts of the class:
//   private fun pullN(eq: Equip): String
//   private fun pullL(eq: Equip): String
//   private fun dipsN(eq: Equip): String
//   private fun dipsL(eq: Equip): String
//   private fun vestS(eq: Equip): String
//   private fun benchHeavy(p: Phase, eRM: Int?, bw: Int, eq: Equip): String
//   private fun benchVolume(p: Phase, eRM: Int?, bw: Int, eq: Equip): String
class Program {

    /**
     * The `when` in pmDesc has no else branch, so a new value here will not compile until pmDesc
     * has a case for it.
     */
    private enum class Pm { UPPER, COMBAT, LOWER, TECHCOMBAT, CIRCUIT, CORE, SWIM, MOBILITY, REST, BARWORK }

    /**
     * Builds the (title, description) pair for one session. The description is newline-separated
     * warm-up, work and cool-down lines. eRM and bw are only passed through to the bench helpers,
     * so they matter only when eq.gym is set.
     */
    private fun pmDesc(pm: Pm, p: Phase, eq: Equip, eRM: Int?, bw: Int): Pair<String, String> {
        // All five equipment strings are built up front on every call, even for branches that use
        // none of them, such as REST or MOBILITY. The vest suffix `v` is appended only in the
        // UPPER BUILD/PEAK and BARWORK BUILD texts.
        val pu = pullN(eq); val pl = pullL(eq); val di = dipsN(eq); val dl = dipsL(eq); val v = vestS(eq)
        // Shared scratch string. COMBAT uses it as the empty fallback when there is no rope, so it
        // must still be "" there. That holds because the outer `when` runs exactly one branch, and
        // only CIRCUIT and SWIM write to it.
        var s = ""
        return when (pm) {
            Pm.UPPER -> {
                // `as` is a Kotlin keyword, so the local name has to be backtick-quoted.
                val `as` = if (eq.gym) "сила: жим + верх (зал)" else "сила: верх — калистеника"
                // There is no else branch, so every Phase value needs a case here. The same
                // applies to the other phase switches below.
                val t = when (p) {
                    // The gym variant puts the heavy bench line before the pull and dip work. The
                    // calisthenics variant replaces it with push-up sets. The pull and dip part is
                    // shared by both.
                    Phase.BASE -> (if (eq.gym) benchHeavy(p, eRM, bw, eq) + " · Тяга штанги 4×8 · Жим стоя 3×8 · " else "Отжимания 4×15 · Отжимания щучкой 3×10 · ") + "$pu 5×6 · $di 4×8 · Трицепс 3×12 · Пресс."
                    Phase.BUILD -> (if (eq.gym) benchHeavy(p, eRM, bw, eq) + " · Тяга штанги 4×6 · Жим стоя 3×6 · " else "Отжимания (ноги выше) 5×12 · ") + "$pu$v 4×4 · $di$v 4×6 · Трицепс 3×10."
                    Phase.PEAK -> (if (eq.gym) benchHeavy(p, eRM, bw, eq) + " · Тяга 4×5 · " else "Взрывные отжимания 4×8 · ") + "Тест $pl 1×макс · $pu$v 4×8 · $di$v 4×8."
                    Phase.SHARPEN -> (if (eq.gym) benchHeavy(p, eRM, bw, eq) + " · " else "Взрывные отжимания 3×6 · ") + "$pu 5×5 · $di 4×6. Без отказа."
                    Phase.TAPER -> (if (eq.gym) benchHeavy(p, eRM, bw, eq) + " · " else "Отжимания 2×12 · ") + "$pu 3×5 · $di 3×8 · тонус."
                }
                `as` to "Разминка 8–10 мин: 5 мин скакалка/велотренажёр + суставная + 1–2 разминочных подхода с лёгким весом перед базовыми.\nРабота: $t\nПрехаб плеч (после силовой): наружная ротация с резиной 2×15 + лицевые тяги 2×15 + лопатки Y/T 2×12 — бережёт жим и подтягивания.\nЗаминка: растяжка 8–10 мин на рабочие мышцы по 30 с + ролик при наличии."
            }
            Pm.LOWER -> {
                val `as` = if (eq.gym) "сила: ноги (зал) + кор" else "сила: ноги — калистеника + кор"
                val t = when (p) {
                    Phase.BASE -> if (eq.gym) "Присед со штангой 4×8 техника · Румынская тяга 3×10 · Выпады с гантелями 3×10 · Икры 3×15 · Планка 3×45 с." else "Приседания 4×20 техника · Болгарские сплит-приседы 3×10/ногу · Ягодичный мост 3×15 · Подъёмы на носки 3×20 · Планка 3×45 с."
                    Phase.BUILD -> if (eq.gym) "Присед 5×5 (отдых 2–3 мин) · Становая 3×5 · Выпады с весом 4×8 · Запрыгивания 3×5 · Кор 10 мин." else "Болгарские сплит-приседы 4×10/ногу · Прыжковые выпады 4×8/ногу · Одноногий мост 3×12 · Запрыгивания 3×5 · Кор 10 мин."
                    Phase.PEAK -> if (eq.gym) "Присед 4×4 мощно (отдых 3 мин) · Становая 3×3 · Плиометрика 5×3. Сила под спринт." else "Пистолетик (прогрессия) 4×5/ногу · Прыжковые приседы 5×5 · Плиометрика 5×3. Под спринт."
                    // SHARPEN and TAPER give the same text with or without a gym.
                    Phase.SHARPEN -> "Лёгкая силовая 3×4 + плиометрика. Без забивания."
                    Phase.TAPER -> "Подвижность + 2 лёгких подхода приседаний. Разгрузка."
                }
                `as` to "Разминка 8–10 мин: 5 мин скакалка/велотренажёр + суставная + 1–2 разминочных подхода с лёгким весом перед базовыми.\nРабота: $t\nЗащита от травм: нордические сгибания 3×6 (бицепс бедра под спринт) + эксцентрические подъёмы на носки 3×12 (ахилл).\nЗаминка: растяжка 8–10 мин на рабочие мышцы по 30 с + ролик при наличии."
            }
            // The COMBAT title is fixed. Only the work text depends on the phase, and the rope
            // finisher depends on eq.rope.
            Pm.COMBAT -> {
                val t = when (p) {
                    Phase.BASE -> "4×3 мин раунды: тень (удары) + борцовские забегания + сполины/бёрпи. Отдых: 3 мин (1:1). Учим дышать и держать гард."
                    Phase.BUILD -> "5×3 мин высокой плотности (мешок → клинч → тейкдаун → сполин). Отдых: 60 с. Имитация смены противников."
                    Phase.PEAK -> "5×(3–5) мин со СВЕЖИМИ партнёрами/станциями. Отдых: 45 с. Защита и техника на истощении — как на сдаче."
                    Phase.SHARPEN -> "3×3 мин остро. Отдых: 2 мин. Чистота движений на усталости."
                    Phase.TAPER -> "2 лёгких раунда по 2 мин, техника, без жести."
                }
                "рукопашка: кондиции на усталости" to "Разминка 10–12 мин: суставная + лёгкое ОФП + 5 мин тени/техники в спокойном темпе + мобилизация плеч, бёдер, шеи.\nРабота: $t" + (if (eq.rope) "\nСкакалка в конце: 6×(45 с работа / 30 с отдых) — двойные прыжки/смена ног, работа стоп и дыхалка." else s) + "\nЗаминка: 3 мин дыхательного восстановления + растяжка плеч, шеи, бёдер 8 мин."
            }
            // TECHCOMBAT, CORE, MOBILITY and REST ignore both phase and equipment, so each always
            // returns the same pair.
            Pm.TECHCOMBAT -> "рукопашка: техника" to "Разминка 10–12 мин: суставная + лёгкое ОФП + 5 мин тени/техники в спокойном темпе + мобилизация плеч, бёдер, шеи.\nРабота: удары руками/ногами по технике · страховка-падения · клинч и контроль · защита от захватов · лёгкий позиционный спарринг 3×3 мин (отдых 90 с) · шея и грип 5 мин.\nЗаминка: 3 мин дыхательного восстановления + растяжка плеч, шеи, бёдер 8 мин."
            Pm.CIRCUIT -> {
                val `as` = if (eq.gym) "жим (объём/тест) + круговая (зал)" else "круговая силовая выносливость (без зала)"
                // With a gym, the circuit text is appended after the bench volume block and a
                // lead-in line. Without one, `s` is still "" and the work line is the circuit text
                // alone.
                if (eq.gym) s = benchVolume(p, eRM, bw, eq) + "\nЗатем добивка + круг — "
                // Appended, not assigned, so the gym prefix from the line above is kept.
                s = s + when (p) {
                    Phase.BASE -> "5 кругов: $pl 8 / $dl 10 / отжимания 15 / выпады 10 / планка 45 с. Отдых: 90 с."
                    Phase.BUILD -> "6 кругов: $pl / $dl / бёрпи / прыжковые выпады / скакалка 60 с / планка. Отдых: 75 с."
                    Phase.PEAK -> "Под тест: 100 м → $pl макс → $dl 12 → бёрпи 10 → раунд рукопашки 2 мин. 3–4 серии, отдых 2–3 мин."
                    Phase.SHARPEN -> "3 круга остро, акцент на скорость. Отдых: 90 с."
                    Phase.TAPER -> "2 лёгких круга, тонус."
                }
                `as` to "Разминка 8–10 мин: 5 мин скакалка/велотренажёр + суставная + 1–2 разминочных подхода с лёгким весом перед базовыми.\nРабота: $s\nЗаминка: растяжка 8–10 мин на рабочие мышцы по 30 с + ролик при наличии."
            }
            Pm.CORE -> "кор + навык + растяжка" to "Разминка 8–10 мин: 5 мин скакалка/велотренажёр + суставная + 1–2 разминочных подхода с лёгким весом перед базовыми.\nРабота: кор 15 мин (планка 3×45 с · подъёмы ног 3×15 · антиротация 3×10 · скручивания) · грип и шея 5 мин · страховка-падения.\nЗаминка: растяжка 8–10 мин на рабочие мышцы по 30 с + ролик при наличии."
            Pm.SWIM -> {
                // Overwrites `s`. This is the only place SWIM uses it.
                s = when (p) {
                    Phase.BASE -> "8×50 м (дыхание/техника), отдых 30 с + 4×100 м спокойно. Безударно — бережёт голени."
                    Phase.BUILD -> "10×50 м быстрее + 4×100 м в темпе, отдых 20–30 с."
                    Phase.PEAK -> "20–25 мин непрерывно + 6×50 м. Можно прогнать 12-мин тест Купера в воде."
                    Phase.SHARPEN -> "15–20 мин легко, техника. Снятие нагрузки с ног."
                    Phase.TAPER -> "10–15 мин спокойно, релакс."
                }
                "плавание (бассейн, вечер)" to "Разминка в воде 5–8 мин: спокойно вольным стилем + растяжка плеч на бортике.\nРабота: $s\nЗаминка: 5 мин лёгкого плавания + растяжка плеч и спины."
            }
            Pm.MOBILITY -> "восстановление + мобильность + прехаб связок" to "Лёгкий вечер (15–25 мин) — восстановиться к завтрашней нагрузке, а не добить себя:\n• Мобильность: грудной отдел, плечи, бёдра, голеностоп — 8–10 мин.\n• Прехаб ахилла/икр: эксцентрические подъёмы на носки 3×12 (медленно вниз) — главная профилактика травм бегуна.\n• Прехаб плеч: наружная ротация с резиной 2×15 + лопатки (Y/T) 2×12 + лицевые тяги 2×15 — бережёт жим и подтягивания.\n• Хват/шея под рукопашку: вис на турнике 3×макс + борцовский мост аккуратно 2×30 с.\nБез жести, пульс низкий."
            Pm.REST -> "полный отдых" to "ВЫХОДНОЙ — никакой тренировки, и это ЧАСТЬ программы. Связки и нервная система догоняют именно сегодня.\nМожно: прогулка 15–20 мин, лёгкая растяжка/мобильность, баня. Нельзя «добить» бег или железо.\nВыспись 8–9 ч, поешь белок — завтра нагрузка зайдёт лучше."
            Pm.BARWORK -> {
                // BARWORK takes its equipment only from the pull, dip and vest strings. eq.gym
                // plays no part here.
                val t = when (p) {
                    Phase.BASE -> "Главное: $pu 5×6–8 СТРОГО (темп 2-1-2, отдых 2:00, оставляй 3 в запасе) — ставим технику и объём. Взрывное: лопаточные подтягивания 3×3 медленно. Тяга: австралийские 3×12. $di 3×8–10. Кор/хват: вис 3×30–40 с + подъёмы коленей 3×10. Без отказа."
                    Phase.BUILD -> "Главное: $pu 5×4–5$v (отдых 2:30–3:00, 1–2 в запасе) — РАСТИМ СИЛУ. + 2 подхода «макс −2» своим весом. Взрывное: подтягивания до груди резко 4×3. Доп: разнохватовые (archer) 3×3–4/сторону. $di 4×6–8$v. Кор/хват: подъёмы ног в висе 3×8–10 + вис с жилетом 2×20–30 с."
                    Phase.PEAK -> "Главное: $pu 5×8–10 СВОИМ весом строго (отдых 2:00, ~1 в запасе) — повторы растут. + 1 раз в неделю 1 подход на МАКС −1 (свежим, записать). Взрывное: $pl взрывные 3×5. Тяга: австралийские 3×15. $di 3×10. Кор/хват: L-sit 3×15–20 с + вис 2×макс. ЖИЛЕТ УБИРАЕМ — специфика на своём весе."
                    Phase.SHARPEN -> "Главное: $pu 3–4×6–8 своим весом ЧЁТКО и быстро (отдых 2:30, 2–3 в запасе). Раз — ТЕСТ на макс подтягиваний (в начале блока, свежим, записать). Взрывное: 3×3 резко. Доп/$dl/кор — по 2 лёгких подхода. Без жилета."
                    Phase.TAPER -> "Главное: $pu 2–3×3–5 своим весом ЛЕГКО (3+ в запасе, БЕЗ отказа). Взрывное: 2×3 (минимум за 48 ч до сдачи). Остальное — пропустить или 1 подход. Свежесть важнее объёма."
                }
                "воркаут: турник + брусья (под максимум подтягиваний)" to "Разминка 8–10 мин: суставная плеч/локтей/запястий + разведения с резиной 2×20 + вис 30 с + 5 лёгких подтягиваний (не до усталости).\nРабота: $t\nПрехаб (каждый раз, 6–8 мин): разведения с резиной 2–3×20 · лицевые тяги 2×15 · наружная ротация плеча с резиной 2×15 · лопаточные подтягивания 2×8 · разгибатели запястья 2×15 · вис 1–2×30–45 с. Бережёт локти/плечи — главный риск при объёме подтягиваний.\nЗаминка: растяжка 8–10 мин на рабочие мышцы по 30 с + ролик при наличии."
            }
        }
    }
}
