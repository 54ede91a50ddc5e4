/*
 * Assigns supplements to fixed times of day. Each of nine slots has a clock time and a display
 * title, and each supplement id gets a list of slots with dose text. scheduleFor is the entry
 * point: it returns the hand-written table entry for a known id, and otherwise picks one slot from
 * keywords in the supplement's timing text. slotTime and slotTitle turn any returned Slot into
 * hours and minutes or into a heading. The object keeps no mutable state, so calls need no
 * particular order.
 */
package com.welmetro.app

/**
 * План приёма добавок по фиксированному распорядку (id-mapping).
 * Даёт конкретное время слота + дозировку, а не расплывчатый timing-тег.
 */
object SuppPlan {
    /**
     * Keys must match the id exactly, case included. One id may spread doses over several slots in
     * the order listed; for example, beta-alanine gives three pairs for BREAKFAST, LUNCH and
     * DINNER. Dose strings are free display text and are returned as is.
     */
    private val MAP: Map<String, List<Pair<Slot, String>>> = mapOf(
        // Креатин
        "creatine-monohydrate" to listOf(Slot.BREAKFAST to "5 г (с углеводами)"),
        "creatine-micronized" to listOf(Slot.BREAKFAST to "5 г"),
        "creatine-hcl" to listOf(Slot.BREAKFAST to "по инструкции"),
        "creatine-buffered-kre-alkalyn" to listOf(Slot.BREAKFAST to "по инструкции"),
        "creatine-citrate" to listOf(Slot.BREAKFAST to "по инструкции"),
        "creatine-monohydrate-cognition" to listOf(Slot.BREAKFAST to "5 г"),
        // Протеин
        "whey-protein" to listOf(Slot.POST_AM to "25–30 г", Slot.POST_PM to "30–40 г"),
        "casein-protein" to listOf(Slot.NIGHT to "30–40 г"),
        "egg-protein" to listOf(Slot.POST_PM to "30 г"),
        "beef-protein" to listOf(Slot.POST_PM to "30 г"),
        "plant-protein-blend" to listOf(Slot.POST_PM to "30–40 г"),
        // Предтрен
        "beta-alanine" to listOf(Slot.BREAKFAST to "~1,5 г", Slot.LUNCH to "~1,5 г", Slot.DINNER to "~1,5 г"),
        "l-citrulline" to listOf(Slot.PRE_AM to "6–8 г", Slot.PRE_PM to "6–8 г"),
        "citrulline-malate" to listOf(Slot.PRE_AM to "8 г (2:1)", Slot.PRE_PM to "8 г (2:1)"),
        "l-arginine" to listOf(Slot.PRE_PM to "3–6 г (после еды)"),
        "arginine-akg" to listOf(Slot.PRE_PM to "по инструкции"),
        "gplc" to listOf(Slot.PRE_PM to "по инструкции"),
        "propionyl-l-carnitine" to listOf(Slot.PRE_PM to "по инструкции"),
        "caffeine" to listOf(Slot.CAFFEINE_AM to "200–300 мг"),
        "l-theanine" to listOf(Slot.CAFFEINE_AM to "100–200 мг (с кофеином)"),
        // Аминокислоты
        "eaa" to listOf(Slot.PRE_AM to "8–10 г (натощак)"),
        "bcaa" to listOf(Slot.PRE_AM to "по желанию (EAA лучше)"),
        "leucine" to listOf(Slot.POST_PM to "2–3 г"),
        "l-glutamine" to listOf(Slot.POST_PM to "5 г"),
        "taurine" to listOf(Slot.PRE_PM to "1–2 г"),
        "betaine-tmg" to listOf(Slot.BREAKFAST to "2,5 г"),
        "hmb" to listOf(Slot.PRE_AM to "3 г (натощак)"),
        // Электролиты
        "electrolytes-na-k" to listOf(Slot.POST_AM to "в воду", Slot.POST_PM to "в изотоник"),
        // Жиры/кофакторы/витамины
        "omega-3" to listOf(Slot.BREAKFAST to "1–3 г с едой"),
        "omega-3-epa-dha" to listOf(Slot.BREAKFAST to "1–3 г с едой"),
        "vitamin-d3" to listOf(Slot.BREAKFAST to "1000–2000 МЕ (с жиром)"),
        "vitamin-k2" to listOf(Slot.BREAKFAST to "с D3"),
        "vitamin-k2-mk7" to listOf(Slot.BREAKFAST to "с D3"),
        "vitamin-c" to listOf(Slot.PRE_AM to "~50 мг (с коллагеном)"),
        // Суставы
        "collagen-peptides" to listOf(Slot.PRE_AM to "15 г + витамин C за 40 мин"),
        "uc-2-collagen" to listOf(Slot.BREAKFAST to "40 мг"),
        "glucosamine-sulfate" to listOf(Slot.BREAKFAST to "1500 мг/день"),
        "chondroitin-sulfate" to listOf(Slot.BREAKFAST to "с глюкозамином"),
        "msm" to listOf(Slot.BREAKFAST to "с едой"),
        "hyaluronic-acid" to listOf(Slot.BREAKFAST to "по инструкции"),
        // Минералы
        "magnesium" to listOf(Slot.NIGHT to "200–400 мг (глицинат/цитрат)"),
        "zinc" to listOf(Slot.NIGHT to "не с кальцием/кофе"),
        "iron" to listOf(Slot.LUNCH to "с витамином C, отдельно от кофе"),
        // Нутр. база
        "multivitamin" to listOf(Slot.BREAKFAST to "1 порция с едой"),
        "mens-multivitamin" to listOf(Slot.BREAKFAST to "1 порция с едой"),
        // Буферы/нитраты
        "sodium-bicarbonate" to listOf(Slot.PRE_PM to "0,2–0,3 г/кг за 60–90 мин, отдельно"),
        "succinic-acid" to listOf(Slot.BREAKFAST to "0,5–1 г с едой"),
        "sodium-phosphate" to listOf(Slot.PRE_PM to "курсом, по инструкции"),
        "dietary-nitrate-beetroot" to listOf(Slot.LUNCH to "за 2–3 ч до бега (длинные/порог)"),
        "potassium-nitrate" to listOf(Slot.LUNCH to "за 2–3 ч до бега"),
        // Sleep/stress
        "ashwagandha" to listOf(Slot.NIGHT to "300–600 мг"),
        "melatonin" to listOf(Slot.NIGHT to "0,5–1 мг за 30–60 мин до сна"),
        "tart-cherry" to listOf(Slot.NIGHT to "порция (на тяжёлых неделях)"),
        "glycine" to listOf(Slot.NIGHT to "3 г"),
        "apigenin" to listOf(Slot.NIGHT to "по инструкции"),
        // Прочее
        "l-carnitine" to listOf(Slot.BREAKFAST to "с углеводной едой"),
        "acetyl-l-carnitine" to listOf(Slot.BREAKFAST to "по инструкции"),
        "coenzyme-q10" to listOf(Slot.BREAKFAST to "100 мг с едой"),
        "rhodiola" to listOf(Slot.BREAKFAST to "200–400 мг утром"),
        "panax-ginseng" to listOf(Slot.BREAKFAST to "утром"),
        "curcumin-piperine" to listOf(Slot.BREAKFAST to "с едой"),
        "probiotics-multistrain" to listOf(Slot.BREAKFAST to "по инструкции"),
        "vitamin-e-mixed-tocopherols" to listOf(Slot.BREAKFAST to "с жирной едой"),
        "selenium-supplement" to listOf(Slot.BREAKFAST to "не превышай ~200 мкг"),
        "iodine-supplement" to listOf(Slot.BREAKFAST to "по инструкции"),
        "boron-supplement" to listOf(Slot.BREAKFAST to "по инструкции"),
    )

    /** Фиксированное время слота (часы, минуты). */
    fun slotTime(slot: Slot): Pair<Int, Int> = when (slot) {
        // Hours are on a 24-hour clock, and in the order listed the times rise from 5:15 to 22:15;
        // for example, PRE_PM at 19:00 and POST_PM at 20:50 are 110 minutes apart. The when has no
        // else branch, so a new Slot value must be handled here before the code compiles.
        Slot.CAFFEINE_AM -> 5 to 15
        Slot.PRE_AM -> 5 to 30
        Slot.POST_AM -> 7 to 5
        Slot.BREAKFAST -> 7 to 30
        Slot.LUNCH -> 13 to 0
        Slot.PRE_PM -> 19 to 0
        Slot.POST_PM -> 20 to 50
        Slot.DINNER -> 21 to 0
        Slot.NIGHT -> 22 to 15
    }

    /** Человекочитаемое имя слота для UI. */
    fun slotTitle(slot: Slot): String = when (slot) {
        // This is the same exhaustive when as in slotTime, so every slot that has a time also has
        // a title.
        Slot.CAFFEINE_AM -> "Кофеин (только утром)"
        Slot.PRE_AM -> "Добавки перед утренней тренировкой"
        Slot.POST_AM -> "Добавки после утра"
        Slot.BREAKFAST -> "Добавки с завтраком"
        Slot.LUNCH -> "Добавки с обедом"
        Slot.PRE_PM -> "Добавки перед вечерней тренировкой"
        Slot.POST_PM -> "Добавки после вечера"
        Slot.DINNER -> "Добавки с ужином"
        Slot.NIGHT -> "Добавки на ночь"
    }

    /**
     * Расписание добавки: сначала ручная [MAP], иначе один слот, выбранный
     * по ключевым словам в timing, с дозировкой из [supp].
     */
    fun scheduleFor(id: String, supp: Supp?): List<Pair<Slot, String>> {
        // A table hit returns that list and ignores supp entirely, so its timing and dose never
        // change a mapped schedule. supp may be null at this point.
        MAP[id]?.let { return it }
        // A null supp or a null timing gives empty text, which matches no keyword and falls back
        // to BREAKFAST. Lowercasing lets a timing such as "Перед сном" match the lowercase
        // keywords below.
        val t = supp?.timing.orEmpty().lowercase()
        // Nulls are handled the same way, so an unmapped supplement without a dose yields an empty
        // dose text.
        val dose = supp?.dose.orEmpty()
        // The order of checks decides ties. A timing like "после тренировки, перед сном" matches
        // "сном" first and lands in NIGHT, not POST_PM; "до сна" lands there too. Matches are plain
        // substrings of the lowercased text.
        val slot = when {
            "ноч" in t || "сон" in t || "сном" in t || "до сна" in t -> Slot.NIGHT
            "до трен" in t || "перед трен" in t || "предтрен" in t -> Slot.PRE_PM
            "после трен" in t -> Slot.POST_PM
            else -> Slot.BREAKFAST
        }
        // Unmapped ids always get exactly one pair; for example, timing "До тренировки" with dose
        // "3 г" gives PRE_PM to "3 г". The fallback only ever picks NIGHT, PRE_PM, POST_PM or
        // BREAKFAST, never the other five slots.
        return listOf(slot to dose)
    }
}
