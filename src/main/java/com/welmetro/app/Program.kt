/*
 * Builds a periodised preparation programme toward TEST_DATE. phaseFor turns the days left into a
 * phase, and trainingDay turns the rest, pool and gym settings into a morning run and an afternoon
 * session for each weekday. amDesc and pmDesc render those sessions as Russian text that depends
 * on the phase and on the equipment. planFor is the main path: it picks one of four day types,
 * lays out wake, training, meals and sleep in minutes since midnight, adds supplement events, and
 * sorts everything by time. The same trainingDay and phaseFor decisions also drive the home-screen
 * labels, the week grid, nutrition targets and supplement stock forecasts.
 */
package com.welmetro.app

import android.content.Context
import java.time.LocalDate
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import kotlin.math.abs

/**
 * Вся программа подготовки: фазы, план тренировок на каждый день и расписание
 * тренировки → еда → сон.
 *
 * Single shared instance, initialised on first access; every list below is created once and
 * reused.
 */
object Program {

    const val athlete = "М · 25 · 179/66 · подтяг. 20–21 · стаж <1 г · рукопашка"
    private const val PLAN_DAYS = 98.0

    private const val CD_SWIM =
        "Заминка: 5 мин лёгкого плавания + растяжка плеч и спины."
    private const val CD_FIGHT =
        "Заминка: 3 мин дыхательного восстановления + растяжка плеч, шеи, бёдер 8 мин."
    private const val CD_STR =
        "Заминка: растяжка 8–10 мин на рабочие мышцы по 30 с + ролик при наличии."
    private const val CD_RUN =
        "Заминка: 5 мин трусца до пульса < 120 + растяжка 8 мин (икры, квадрицепс, бицепс бедра, спина — по 30 с)."
    private const val WU_SWIM =
        "Разминка в воде 5–8 мин: спокойно вольным стилем + растяжка плеч на бортике."
    private const val WU_FIGHT =
        "Разминка 10–12 мин: суставная + лёгкое ОФП + 5 мин тени/техники в спокойном темпе + мобилизация плеч, бёдер, шеи."
    private const val WU_STR =
        "Разминка 8–10 мин: 5 мин скакалка/велотренажёр + суставная + 1–2 разминочных подхода с лёгким весом перед базовыми."
    private const val WU_RUN =
        "Разминка 10 мин: 5 мин лёгкая трусца + суставная + 3–4 беговых упражнения (захлёст, высокое бедро, семенящий) + 2 ускорения по 50 м."
    private const val WU_BAR =
        "Разминка 8–10 мин: суставная плеч/локтей/запястий + разведения с резиной 2×20 + вис 30 с + 5 лёгких подтягиваний (не до усталости)."
    private const val BAR_PREHAB =
        "Прехаб (каждый раз, 6–8 мин): разведения с резиной 2–3×20 · лицевые тяги 2×15 · наружная ротация плеча с резиной 2×15 · лопаточные подтягивания 2×8 · разгибатели запястья 2×15 · вис 1–2×30–45 с. Бережёт локти/плечи — главный риск при объёме подтягиваний."

    data class Day(
        val index: Int,
        val name: String,
        val goal: String,
        val exercises: List<Exercise>
    )

    data class Exercise(val name: String, val reps: String, val note: String = "")

    data class Block(val name: String, val days: List<Day>)

    data class LogLabel(val block: Int, val w: Int, val d: Int, val title: String)

    data class TestResult(val count: Int, val effort: Int, val note: String)

    /**
     * done, foodDone and waterDone are BooleanArray, so the generated equals and hashCode compare
     * these arrays by reference, not by content. To compare two logs, use dayKey or contentEquals
     * on the arrays. waterDone defaults to five unchecked entries, and effort and note default to
     * 0 and empty.
     */
    data class WorkoutLog(
        val block: Int,
        val w: Int,
        val d: Int,
        val done: BooleanArray,
        val foodDone: BooleanArray,
        val custom: List<String>,
        val waterDone: BooleanArray = booleanArrayOf(false, false, false, false, false),
        val effort: Int = 0,
        val note: String = ""
    ) {
        /**
         * Joins block, w and d with colons, so block 2, w 3, d 5 gives "2:3:5". The key is
         * computed on each read and is not stored.
         */
        val dayKey get() = "$block:$w:$d"
    }

    /**
     * Indexed by ISO day-of-week minus one, so Monday (value 1) maps to index 0. tomorrowBrief and
     * weekSessions index it with dayOfWeek.value - 1 and dow - 1, which relies on exactly seven
     * entries in this order.
     */
    val RU_DOW_FULL = listOf(
        "Понедельник", "Вторник", "Среда", "Четверг", "Пятница", "Суббота", "Воскресенье"
    )

    // ---------------------------------------------------------------- 1. Контекст

    /** Рацион и ориентиры: лёгкий профицит под силу и лёгкость бега. */
    val nutrition = listOf(
        "Калории" to "≈ 2700–2900 ккал — лёгкий профицит: добираем силу и немного массы без заплывания.",
        "Белок" to "120–145 г/сут (1,8–2,2 г/кг), равномерно по приёмам.",
        "Углеводы" to "330–460 г/сут (5–7 г/кг) — топливо для двух тренировок, больше вокруг нагрузок.",
        "Жиры" to "66–80 г/сут: омега-3, оливковое, орехи.",
        "Тайминг" to "Углеводы — до/после тренировок. Перед вечерней — лёгкие и быстрые, чтобы не мутило.",
        "Вода" to "2,5–3 л + возмещение потерь; электролиты в объём/жару.",
        "Вес" to "Держим 66–68 кг: добираем мышцы и силу, не теряя скорости бега."
    )

    // ----------------------------------------------- 2. Рацион по стилю
    // 3 стиля питания.

    val dietStyles = listOf(

        DietStyle("budget", "Бюджетное",
            "Дёшево и сердито: яйца, куриные бёдра (дешевле грудки), творог, картошка, крупы, замороженные овощи. Можно и пельмени — главное добрать белок и калории.",
            listOf(
                "Завтрак 07:30" to "Овсянка на воде + 3 яйца + банан.",
                "Перекус 10:00" to "Кефир/молоко + хлеб с яйцом, или горсть арахиса.",
                "Обед 13:00" to "Картошка/гречка + куриные бёдра + капустный салат с маслом.",
                "Перекус 16:00" to "Бутерброд с яйцом, или банан + молоко.",
                "Перед вечером 18:00" to "Рис + куриные бёдра, или пельмени (проверенные) + яйцо для белка.",
                "Ужин 21:00" to "Пюре + минтай/курица + тушёные овощи.",
                "На ночь 22:15" to "Творог (дешёвый белок) или кефир.")
        ),

        DietStyle("home", "Домашнее",
            "Обычная домашняя еда без заморочек: индейка/курица, картошка, крупы, салаты, творог, иногда пельмени.",
            listOf(
                "Завтрак 07:30" to "Яичница из 3 яиц + овсянка/тосты + банан.",
                "Перекус 10:00" to "Творог или йогурт + фрукт.",
                "Обед 13:00" to "Индейка/курица + картошка или гречка + салат с маслом.",
                "Перекус 16:00" to "Бутерброд с индейкой + фрукт.",
                "Перед вечером 18:00" to "Рис + индейка/курица; иногда пельмени — добавь овощи.",
                "Ужин 21:00" to "Картошка/рис + рыба или мясо + салат.",
                "На ночь 22:15" to "Творог или казеин.")
        ),

        DietStyle("sport", "Спортивное",
            "Чистое спортивное питание — максимум качества: рыба, индейка, оливковое масло, орехи, гречка/бурый рис.",
            listOf(
                "Завтрак 07:30" to "Овсянка + 3 яйца + орехи + банан.",
                "Перекус 10:00" to "Творог 5% + ягоды, или протеин.",
                "Обед 13:00" to "Гречка/бурый рис + рыба/курица 150–200 г + овощи + оливковое масло.",
                "Перекус 16:00" to "Орехи + фрукт, или протеин.",
                "Перед вечером 18:00" to "Рис + индейка, лёгкие быстрые углеводы.",
                "Ужин 21:00" to "Рыба/мясо + картофель/рис + овощи.",
                "На ночь 22:15" to "Казеин или творог.")
        )
    )

    // ------------------------------------------------------- 3. Суплементы

    val supplements = listOf(
        "Креатин моногидрат" to "5 г/день постоянно (с завтраком). Сила, повторы, спринт. Самая доказанная добавка.",
        "Сывороточный протеин" to "25–40 г после тренировок и для добора нормы белка. Быстрый, удобный.",
        "Казеин / творог на ночь" to "30–40 г перед сном. Медленный белок — восстановление за ночь при двух тренировках.",
        "Бета-аланин" to "Всего 4–5 г/день в 3 приёма (завтрак/обед/ужин) — больше не нужно. Буфер лактата для финиша 3 км и рукопашки. Эффект копится 3–4 недели.",
        "Цитруллин малат" to "6–8 г перед тренировкой. Кровоток, отсрочка утомления. Не стимулятор.",
        "L-аргинин" to "3–6 г перед ВЕЧЕРНЕЙ тренировкой (после еды — натощак бьёт по ЖКТ). NO-донор; по NO цитруллин эффективнее, аргинин идёт в дополнение.",
        "Кофеин" to "200–300 мг перед утренней ключевой работой и в день сдачи. Вечером — нет.",
        "EAA (незаменимые аминокислоты)" to "8–10 г на утренних тренировках натощак (или 20 г протеина — он богат EAA). BCAA не нужны: EAA полнее. При норме белка за день — необязательны.",
        "Электролиты (Na/K/Mg)" to "В длинных/интенсивных и в день сдачи. Против судорог и провала работоспособности.",
        "Омега-3" to "1–3 г EPA+DHA с едой. Восстановление, сердце, суставы.",
        "Витамин D3" to "1000–2000 МЕ с едой (лучше по анализу 25-OH-D).",
        "Магний (на ночь)" to "200–400 мг вечером — сон и профилактика судорог.",
        "Коллаген + витамин C" to "15 г коллагена + ~50 мг C за 40–60 мин до нагрузки. Связки/сухожилия — критично при беге и перекладине, особенно новичку.",
        "Сода (бикарбонат) — опц." to "0,2–0,3 г/кг за 60–90 мин до жёсткой анаэробки. Буфер лактата, но возможен дискомфорт ЖКТ — тестируй заранее, не в день сдачи.",
        "⚙ Совместимость / тайминг" to "Креатин — с углеводами (завтрак). Бета-аланин 4–5 г/сут в 3 приёма, не больше. L-аргинин — вечером после еды. Коллаген+C — за 40–60 мин до бега/турника. Магний — вечером (глицинат/цитрат). Соду — отдельно от предтрена. Кофеин — только утром, циклируй, чтобы не падала чувствительность."
    )

    /**
     * Pairs of short heading and explanation that expand on the timing entry at the end of
     * supplements. The list is fixed and kept in this order.
     */
    val supplementNotes = listOf(
        "L-аргинин — дубль цитруллина" to "Цитруллин надёжнее поднимает аргинин в крови (аргинин рушится в кишечнике/печени). Если ЖКТ не зайдёт — аргинин убираем первым, цитруллина достаточно.",
        "EAA — дубль протеина" to "Сыворотка богата теми же аминокислотами. EAA имеет смысл только под утреннюю тренировку натощак; в остальное время хватает протеина (или 20 г протеина вместо EAA).",
        "Сода — отдельно от предтрена" to "Не мешай соду с цитруллином/аргинином/кофеином в один приём — суммарно бьёт по желудку. Отдельно, за 60–90 мин, тестируй заранее. Никогда не в день сдачи.",
        "Кофеин — циклируй" to "Бери только в ключевые утра (Пн/Пт/Сб) и в день сдачи. 1–2 дня в неделю без кофеина держат чувствительность.",
        "Креатин + кофеин — конфликта нет" to "Миф о «гашении» не подтверждён для постоянного приёма. К тому же они в разное время (5:15 и 7:30).",
        "Гидратация при креатине" to "Креатин тянет воду в клетки — держи воду + электролиты (уже в плане), иначе возможны судороги."
    )

    // ------------------------------------------------ 4. План на день сдачи

    val testDay = listOf(
        "За 1,5–2 ч" to "Лёгкий углеводный завтрак: овсянка на воде + банан + мёд. Никакого жирного/тяжёлого.",
        "За 40–45 мин" to "Кофеин 200 мг + цитруллин 6–8 г + 300–400 мл воды с электролитами.",
        "Разминка" to "10–12 мин: лёгкий бег, суставная, 3–4 ускорения по 50 м, мобилизация плеч под перекладину.",
        "Бег (Купер/3 км)" to "Старт ровно, не быстрее плана первые 1–2 круга, финиш на максимуме.",
        "Между блоками" to "Маленькими глотками изотоник с быстрыми углеводами. Восстанавливай дыхание/ЧСС.",
        "Подтягивания" to "Не до полного отказа в первых подходах — раскладывай силы. Строгая техника = меньше штрафа.",
        "Жим лёжа (свой вес)" to "Макс повторов на своём весе. Лёг — лопатки сведены, ноги в пол, закрытый хват, пауза не нужна (если не требуют). Со страховкой/в рамке. Останавливайся на чистых повторах.",
        "Рукопашка" to "Первые секунды — дыхание и защита, не суетись. Работай экономно, держи гард, не вись на руках.",
        "После" to "Заминка 5–10 мин, изотоник + белок 30–40 г, растяжка."
    )

    // Your own reminders
    val customReminders = listOf<Triple<Int, Int, String>>()

    /**
     * Morning session kinds. amDesc and amShort switch over every value without an else branch, so
     * adding a value makes both fail to compile until they handle it; amPurpose has an else branch
     * and would silently give the generic text.
     */
    private enum class Am { INTERVALS, EASY, TEMPO, RECOVERY, SPRINT, LONG, SWIM_INT, SWIM_REC }
    /**
     * Day intensity. HARD is the only value that deload weeks and yellow readiness change, always
     * to MOD, in planFor, loadFor and suppDailyAmount alike.
     */
    enum class Load { HARD, MOD, EASY, REST }
    /**
     * Afternoon or evening session kinds, rendered by pmDesc and pmShort. UPPER, LOWER and CIRCUIT
     * count as gym sessions for timing and location, but only when hasGym is on.
     */
    private enum class Pm { UPPER, COMBAT, LOWER, TECHCOMBAT, CIRCUIT, CORE, SWIM, MOBILITY, REST, BARWORK }

    /** Дата контрольных нормативов. */
    val TEST_DATE: LocalDate = LocalDate.of(2026, 6, 19)

    /**
     * Positive before the test date, zero on it and negative after it, so a date ten days before
     * TEST_DATE gives 10. Every phase and deload decision is derived from this number.
     */
    fun daysToTest(today: LocalDate): Long = ChronoUnit.DAYS.between(today, TEST_DATE)

    /**
     * Maps the days left to a phase band: over 70 is BASE, 50–70 BUILD, 22–49 PEAK, 8–21 SHARPEN
     * and 0–7 TAPER. Once the test date has passed, the negative values fall back to BASE. For
     * example, 30 days left is PEAK and 5 days left is TAPER.
     */
    fun phaseFor(today: LocalDate): Phase {
        val d = daysToTest(today)
        return when {
            d < 0 -> Phase.BASE
            d > 70 -> Phase.BASE        // длинный запас — мягкий набор базы
            d in 50..70 -> Phase.BUILD
            d in 22..49 -> Phase.PEAK
            // The else branch covers exactly 0..7, because every other integer is matched by an
            // earlier branch.
            d in 8..21 -> Phase.SHARPEN
            else -> Phase.TAPER
        }
    }

    /**
     * Russian label for a load. It appears in the morning event text of planFor and is returned
     * as-is by loadFor.
     */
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

    /**
     * Chooses a weekday's sessions in a fixed priority: the rest day first, then an active pool
     * day, then an active gym day, and otherwise a running day. dow is the ISO number 1–7.
     * Settings are read on every call, so the result follows the current settings. planFor,
     * loadFor, focusFor, tomorrowBrief, suppDailyAmount and weekSessions all call it per date and
     * therefore agree with each other.
     */
    private fun trainingDay(context: Context, dow: Int, phase: Phase): TrainingDay {
        // The rest day wins even when the same weekday also appears in the pool or gym list.
        if (dow == restDow(context)) {
            return TrainingDay(true, Am.RECOVERY, Pm.REST, Load.REST) }

        // Бассейн — если день в списке бассейна и бассейн есть
        if (dow in SettingsStore.poolDays(context) && SettingsStore.hasPool(context)) {
            // Pool days get an easy morning run and an evening swim. If hasPool is off, the
            // weekday is not treated as a pool day and falls through to the gym or running checks.
            return TrainingDay(false, Am.EASY, Pm.SWIM, Load.MOD)
        }

        // Спортзал — если в включённых днях (без бассейна в этот день)
        val gym = SettingsStore.gymDays(context)
        // A gym day only counts when hasGym is on. Otherwise the weekday becomes a running day
        // below.
        if (dow in gym && SettingsStore.hasGym(context)) {
            // The position comes from the whole sorted gym list, including weekdays that the rest
            // or pool checks already claimed, so such a day still shifts the positions of later
            // gym days.
            val i = gym.sorted().indexOf(dow)
            // Gym days rotate by position. With gym days {2,4,6}: day 2 is position 0 and gets
            // UPPER with HARD, day 4 gets CIRCUIT with MOD, and day 6 gets LOWER with MOD. A
            // fourth gym day starts the cycle again with UPPER.
            return when (i % 3) {
                0 -> TrainingDay(false, Am.RECOVERY, Pm.UPPER, Load.HARD)
                1 -> TrainingDay(false, Am.RECOVERY, Pm.CIRCUIT, Load.MOD)
                else -> TrainingDay(false, Am.RECOVERY, Pm.LOWER, Load.MOD)
            }
        }

        // Беговой день — распределяем по «свободным» дням по порядку
        val rest = restDow(context)
        // Free days are what remains after removing the rest day and the active pool and gym days,
        // using the same conditions as the checks above. Execution only reaches this point for
        // such a weekday, so dow is always in this list and its rank is never -1.
        val freeDays = (1..7).filter { d ->
            d != rest
            && !(d in SettingsStore.poolDays(context) && SettingsStore.hasPool(context))
            && !(d in gym && SettingsStore.hasGym(context))
        }
        // The week's hard run is intervals in BUILD and PEAK. In BASE, SHARPEN and TAPER it is
        // tempo.
        val runHard = if (phase == Phase.BUILD || phase == Phase.PEAK) Am.INTERVALS else Am.TEMPO
        // rank is the day's order among the free days. For example, rest 7, pool {3} and gym {1,5}
        // leave 2, 4 and 6. These get ranks 0, 1 and 2: a hard run with mobility, a long run with
        // bar work, and a sprint with combat.
        val rank = freeDays.indexOf(dow)
        return when (rank) {
            0 -> TrainingDay(false, runHard, Pm.MOBILITY, Load.HARD)
            1 -> TrainingDay(false, Am.LONG, Pm.BARWORK, Load.MOD)  // длинный бег + турник
            2 -> TrainingDay(false, Am.SPRINT, Pm.COMBAT, Load.HARD)
            // Only a fourth free day gets technical combat. A fifth or later free day gets the
            // else branch, an easy run with mobility. With three or fewer free days, the later
            // templates never occur.
            3 -> TrainingDay(false, Am.EASY, Pm.TECHCOMBAT, Load.EASY)
            else -> TrainingDay(false, Am.EASY, Pm.MOBILITY, Load.EASY)
        }
    }

    /**
     * Deload covers two seven-day windows, 70–76 and 42–48 days before the test. Day 70 is the
     * first BUILD day, 71–76 are still BASE, and 42–48 lie inside PEAK. TAPER, at 0–7 days, is
     * outside both windows.
     */
    fun isDeloadWeek(today: LocalDate): Boolean {
        val p = phaseFor(today)
        if (p == Phase.TAPER) return false
        val d = daysToTest(today); return d in 70..76 || d in 42..48
    }

    // Name and full description (warm-up, work, cool-down) of an activity for the given phase.
    private fun amDesc(am: Am, p: Phase): Pair<String, String> = when (am) {
        // Each branch returns a (title, text) pair. The text is a warm-up, work and cool-down line
        // joined with \n. Only the work line depends on the phase, and EASY, RECOVERY and SWIM_REC
        // ignore p altogether.
        Am.EASY ->
            "лёгкий аэробный бег" to
                "Разминка 10 мин: 5 мин лёгкая трусца + суставная + 3–4 беговых упражнения " +
                "(захлёст, высокое бедро, семенящий) + 2 ускорения по 50 м.\n" +
                "Работа: 40–50 мин по 5:30–6:00/км, пульс 130–145 (Zone 2). Должно быть ЛЕГКО — " +
                "дыши носом, можешь болтать. Беги МЕДЛЕННЕЕ, чем хочется: так строится база, " +
                "пульс со временем сам опустится. 160–188 — это не лёгкий бег.\n" +
                "Заминка: 5 мин трусца до пульса < 120 + растяжка 8 мин (икры, квадрицепс, бицепс бедра, спина — по 30 с)."
        // The inner when over Phase has no else branch, so a new phase must be given a work line
        // here, in every other phase-dependent when, and in phaseFor.
        Am.INTERVALS -> {
            val s = when (p) {
                Phase.BASE -> "5×600 м по ~3:55/км. Отдых: трусца 90–120 с. Техника важнее скорости."
                Phase.BUILD -> "5×1000 м по 3:55–4:00/км. Отдых: 2–3 мин трусцой."
                Phase.PEAK -> "6×1000 м по 3:45–3:50/км (темп 3 км). Отдых: 2 мин."
                Phase.SHARPEN -> "4×600 м по 3:40/км резко. Отдых: полный 3 мин."
                Phase.TAPER -> "3×400 м в темпе теста. Отдых: 3 мин, без закисления."
            }
            "интервалы (VO2max)" to
                "Разминка 10 мин: 5 мин лёгкая трусца + суставная + 3–4 беговых упражнения " +
                "(захлёст, высокое бедро, семенящий) + 2 ускорения по 50 м.\n" +
                "Работа: $s\n" +
                "Заминка: 5 мин трусца до пульса < 120 + растяжка 8 мин (икры, квадрицепс, бицепс бедра, спина — по 30 с)."
        }
        // Tempo is the BASE, SHARPEN and TAPER hard run chosen by trainingDay, so these three work
        // lines are the ones shown on rank-0 free days in those phases.
        Am.TEMPO -> {
            val s = when (p) {
                Phase.BASE -> "18–20 мин по 4:30–4:40/км (можешь сказать пару слов)."
                Phase.BUILD -> "2×12 мин по 4:25–4:35/км. Отдых: трусца 3 мин."
                Phase.PEAK -> "25–28 мин непрерывного порога по 4:20–4:30/км."
                Phase.SHARPEN -> "15 мин порога + 4 ускорения по 20 с (отдых 40 с)."
                Phase.TAPER -> "12–14 мин лёгкого порога, без героизма."
            }
            "пороговый бег" to
                "Разминка 10 мин: 5 мин лёгкая трусца + суставная + 3–4 беговых упражнения " +
                "(захлёст, высокое бедро, семенящий) + 2 ускорения по 50 м.\n" +
                "Работа: $s\n" +
                "Заминка: 5 мин трусца до пульса < 120 + растяжка 8 мин (икры, квадрицепс, бицепс бедра, спина — по 30 с)."
        }
        Am.RECOVERY ->
            "восстановительная трусца" to
                "Разминка 10 мин: 5 мин лёгкая трусца + суставная + 3–4 беговых упражнения " +
                "(захлёст, высокое бедро, семенящий) + 2 ускорения по 50 м.\n" +
                "Работа: 25–35 мин очень легко (6:00/км, пульс < 135) или велотренажёр. " +
                "+ прехаб голеностопа 10 мин (профилактика травм).\n" +
                "Заминка: 5 мин трусца до пульса < 120 + растяжка 8 мин (икры, квадрицепс, бицепс бедра, спина — по 30 с)."
        // Sprint days are always paired with COMBAT in the afternoon, because trainingDay gives
        // rank-2 free days this combination.
        Am.SPRINT -> {
            val s = when (p) {
                Phase.BASE -> "Беговые ABC (захлёст, колесо, семенящий) + 6×50 м с разгона 80%. Отдых: 2 мин (полное восстановление). Учим технику."
                Phase.BUILD -> "ABC + 6×80 м (90%) + 2×100 м с ходу. Отдых: 2–3 мин."
                Phase.PEAK -> "ABC + 4×100 м на 95% с замером. Отдых: 3–4 мин. Низкий старт, работа рук."
                Phase.SHARPEN -> "3×100 м почти максимум (98%). Отдых: 4 мин. Техника и расслабленность плеч."
                Phase.TAPER -> "2×60 м разгон + 1×100 м контрольный. Отдых: полный."
            }
            "спринт-механика + 100 м" to
                "Разминка 10 мин: 5 мин лёгкая трусца + суставная + 3–4 беговых упражнения " +
                "(захлёст, высокое бедро, семенящий) + 2 ускорения по 50 м.\n" +
                "Работа: $s\n" +
                "Заминка: 5 мин трусца до пульса < 120 + растяжка 8 мин (икры, квадрицепс, бицепс бедра, спина — по 30 с)."
        }
        // In PEAK and SHARPEN the long-run slot becomes a Cooper or 3 km time trial.
        // todayNutrition still adds calories and carbs on any day whose morning is LONG, including
        // these trial days.
        Am.LONG -> {
            val s = when (p) {
                Phase.BASE -> "50–65 мин РОВНО по 5:30/км (пульс 130–145, не гони). Раз в 2 недели — тест Купера (12 мин макс)."
                Phase.BUILD -> "55–65 мин + 3×3 мин ускорения по 4:20/км (отдых 2 мин трусцой) в середине. Раз в 2 недели — Купер."
                Phase.PEAK -> "Тест Купера на максимум ИЛИ 3 км на время — прикидка."
                Phase.SHARPEN -> "Прикидка 3 км на время в полную силу."
                Phase.TAPER -> "20–25 мин легко + 2 ускорения. Бережём ноги."
            }
            "длинный бег / тест Купера" to
                "Разминка 10 мин: 5 мин лёгкая трусца + суставная + 3–4 беговых упражнения " +
                "(захлёст, высокое бедро, семенящий) + 2 ускорения по 50 м.\n" +
                "Работа: $s\n" +
                "Заминка: 5 мин трусца до пульса < 120 + растяжка 8 мин (икры, квадрицепс, бицепс бедра, спина — по 30 с)."
        }
        // The swim variants use the in-water warm-up and cool-down instead of the running ones.
        // The work lines match the Pm.SWIM texts in pmDesc, apart from the first words of BASE and
        // PEAK.
        Am.SWIM_INT -> {
            val s = when (p) {
                Phase.BASE -> "8×50 м с отдыхом 30 с (дыхание/техника) + 4×100 м спокойно. Нулевая ударная нагрузка — бережёт голени."
                Phase.BUILD -> "10×50 м быстрее + 4×100 м в темпе, отдых 20–30 с."
                Phase.PEAK -> "Кросс-тренинг: 20–25 мин непрерывно + 6×50 м. Можно прогнать 12-мин тест Купера в воде."
                Phase.SHARPEN -> "15–20 мин легко, техника. Снятие нагрузки с ног."
                Phase.TAPER -> "10–15 мин спокойно, релакс."
            }
            "плавание: интервалы (бассейн)" to
                "Разминка в воде 5–8 мин: спокойно вольным стилем + растяжка плеч на бортике.\n" +
                "Работа: $s\n" +
                "Заминка: 5 мин лёгкого плавания + растяжка плеч и спины."
        }
        Am.SWIM_REC ->
            "плавание: восстановление" to
                "Разминка в воде 5–8 мин: спокойно вольным стилем + растяжка плеч на бортике.\n" +
                "Работа: 20–30 мин спокойно, смена стилей, ровное дыхание. Активное восстановление без удара по суставам — идеально после тяжёлой недели или наряда.\n" +
                "Заминка: 5 мин лёгкого плавания + растяжка плеч и спины."
    }

    // ---- Названия упражнений в зависимости от инвентаря ----
    private fun pullN(eq: Equip): String =
        if (eq.bar) "Подтягивания"
        else if (eq.dumbbells) "Тяга гантелей в наклоне" else "Австралийские подтягивания"
    /**
     * Lower-case counterpart of pullN, for use inside sentences. Both fall back in the same order:
     * bar first, then dumbbells, then the bar-free variant.
     */
    private fun pullL(eq: Equip): String =
        if (eq.bar) "подтягивания"
        else if (eq.dumbbells) "тяга гантелей" else "австралийские подтягивания"
    /**
     * Without dips, both dipsN and dipsL substitute the bench variant. Texts that mix the
     * capitalised and lower-case forms therefore still name the same exercise.
     */
    private fun dipsN(eq: Equip): String = if (eq.dips) "Брусья" else "Отжимания на скамье"
    private fun dipsL(eq: Equip): String = if (eq.dips) "брусья" else "отжимания на скамье"
    /**
     * Returns a leading space so it can be appended straight after an exercise name, and an empty
     * string when there is no vest, so texts need no separate check.
     */
    private fun vestS(eq: Equip): String = if (eq.vest) " с жилетом 12 кг" else ""

    // ---------- Жим ----------

    /** Расчётный 1ПМ по формуле Эпли: 1ПМ = вес×(1+reps/30). null, если не задан. */
    fun benchERM(context: Context): Int? {
        val reps = SettingsStore.benchReps(context)
        val bw = ProfileStore.active(context).weightKg
        // Epley estimate from max reps at bodyweight. For bw 66 and reps 10, 66 × (1 + 10/30) =
        // 88. If either value is zero or below, the result is null, and the bench helpers then
        // print set schemes without working weights.
        return if (reps > 0 && bw > 0) Math.round(bw * (1.0 + reps / 30.0)).toInt() else null
    }

    /** Сколько раз выжмешь свой вес (bw) если умеешь 1ПМ (eRM) — обратная формула Эпли. */
    fun benchPredictedReps(eRM: Int, bw: Int): Int =
        Math.round((eRM.toDouble() / bw - 1.0) * 30.0).toInt().coerceAtLeast(1)

    /** Округление рабочего веса до 2,5 кг. */
    private fun kg(x: Double): String {
        // Rounds to the nearest 2.5 kg. For example, 88 × 0.72 = 63.36, and 63.36 / 2.5 = 25.34
        // rounds to 25, giving 62.5. Likewise 88 × 0.80 = 70.4 gives 28.16, which rounds to 28 and
        // gives 70.
        val r = Math.round(x / 2.5) * 2.5
        // Whole results print with no decimals, such as "70 кг". Halves print with one decimal,
        // and the replace makes the separator a comma whatever the default locale, such as "62,5
        // кг".
        return if (r % 1.0 == 0.0) "${r.toInt()} кг" else "%.1f кг".format(r).replace('.', ',')
    }

    /** Замена жима, когда нет скамьи: гантели или отжимания. */
    private fun benchSub(p: Phase, eq: Equip, volume: Boolean): String {
        // Dumbbells take precedence over push-ups when there is no bench. volume selects the
        // higher-rep or max-test variant, except in TAPER where both calls give the same light
        // set.
        if (eq.dumbbells) {
            val base = when (p) {
                Phase.BASE -> if (volume) "Жим гантелей лёжа 4×10" else "Жим гантелей лёжа 4×8"
                Phase.BUILD -> if (volume) "Жим гантелей 4×8" else "Жим гантелей 4×6 тяжело"
                Phase.PEAK -> if (volume) "Жим гантелей 4×8 + отжимания на МАКС" else "Жим гантелей 4×5"
                Phase.SHARPEN -> if (volume) "Отжимания на МАКС (тест-замена жима)"
                    else "Жим гантелей 4×4 свежо"
                Phase.TAPER -> "Жим гантелей 3×8 лёгкий"
            }
            // The bracketed suffix states the substitution, so heavy and volume days built from
            // this helper are marked the same way.
            return "$base (нет скамьи — замена гантелями)"
        }
        // Without dumbbells the substitute is push-ups, and volume plays no part, so heavy and
        // volume days read the same in every phase.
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
        // The bench check comes before the eRM check, so without a bench the working-weight
        // percentages never apply, even when max reps are set.
        if (!eq.bench) return benchSub(p, eq, volume = false)
        // Without an estimate, the text gives only the set scheme plus a prompt to enter max reps
        // in the profile.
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
        // Working weights are fractions of eRM: 72% in BASE, 80% in BUILD, 85% in PEAK, 80% in
        // SHARPEN and 75% in TAPER. With eRM 88, BUILD prints 5×5 @ 70 кг.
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
        // Same equipment order as benchHeavy. Without a bench the text comes from benchSub with
        // volume = true.
        if (!eq.bench) return benchSub(p, eq, volume = true)
        if (eRM == null) {
            val base = when (p) {
                Phase.BASE -> "Жим лёжа 4×10 (объём, полная амплитуда)"
                Phase.BUILD -> "Жим лёжа 4–5×8 (объём)"
                // In PEAK and SHARPEN the text switches to a max-reps set at bodyweight, so bw
                // appears even without eRM.
                Phase.PEAK -> "Жим на свой вес ($bw кг) — 1 подход на МАКС (в раме/со страховкой!) + 2 добивки"
                Phase.SHARPEN -> "Жим на свой вес ($bw кг) — тест-подход на МАКС (в раме/со страховкой!)"
                Phase.TAPER -> "Жим лёжа 3×5 лёгкий"
            }
            return "$base (задай макс повторов в профиле для точного веса)"
        }
        // pr is the inverse Epley estimate. For eRM 88 and bw 66, (88/66 − 1) × 30 = 10 reps. The
        // result is at least 1 even when eRM does not exceed bw.
        val pr = benchPredictedReps(eRM, bw)
        return when (p) {
            Phase.BASE -> "Жим лёжа 4×10 @ ${kg(eRM * 0.62)} (темп, полная амплитуда)"
            Phase.BUILD -> "Жим лёжа 4–5×8 @ ${kg(eRM * 0.71)} (1–2 в запасе)"
            // The PEAK back-off sets use 90% of bodyweight: 66 × 0.9 = 59.4, which kg rounds to 60
            // кг.
            Phase.PEAK -> "Жим на свой вес ($bw кг): 1 подход на МАКС (цель ~$pr повт.) + 2 добивки @ ${kg(bw * 0.9)}. В раме/со страховкой, закрытый хват."
            Phase.SHARPEN -> "Жим на свой вес ($bw кг): 1 тест-подход на МАКС (цель ~$pr повт.). В раме/со страховкой, закрытый хват."
            Phase.TAPER -> "Жим лёжа 3×5 @ ${kg(eRM * 0.70)} лёгкий, без отказа"
        }
    }

    /**
     * Returns the (title, text) pair for an afternoon session. Exercise names come from Equip, and
     * for gym sessions the bench loads come from eRM and bw. Every text is a warm-up, work,
     * optional prehab and cool-down joined with \n.
     */
    private fun pmDesc(pm: Pm, p: Phase, eq: Equip, eRM: Int?, bw: Int): Pair<String, String> {
        // The names are resolved once. pu and di are capitalised for the start of a list item, pl
        // and dl are lower-case for use mid-sentence, and v adds the vest suffix only where it is
        // interpolated.
        val pu = pullN(eq); val pl = pullL(eq); val di = dipsN(eq); val dl = dipsL(eq); val v = vestS(eq)
        // s is a shared scratch string. CIRCUIT builds its bench prefix and circuit in it, and
        // SWIM assigns its work line to it. COMBAT appends it when there is no rope, and in that
        // branch it is still empty.
        var s = ""
        return when (pm) {
            Pm.UPPER -> {
                // The title and the first part of the work line depend on eq.gym. The pull and dip
                // parts after it are shared by gym and home versions.
                val title = if (eq.gym) "сила: жим + верх (зал)" else "сила: верх — калистеника"
                val t = when (p) {
                    // On a gym day the text leads with the heavy bench line from benchHeavy, which
                    // itself may fall back to dumbbells or push-ups when there is no bench.
                    Phase.BASE -> (if (eq.gym) benchHeavy(p, eRM, bw, eq) + " · Тяга штанги 4×8 · Жим стоя 3×8 · " else "Отжимания 4×15 · Отжимания щучкой 3×10 · ") + "$pu 5×6 · $di 4×8 · Трицепс 3×12 · Пресс."
                    // The vest suffix is used only in BUILD and PEAK, where pulls and dips are
                    // loaded.
                    Phase.BUILD -> (if (eq.gym) benchHeavy(p, eRM, bw, eq) + " · Тяга штанги 4×6 · Жим стоя 3×6 · " else "Отжимания (ноги выше) 5×12 · ") + "$pu$v 4×4 · $di$v 4×6 · Трицепс 3×10."
                    Phase.PEAK -> (if (eq.gym) benchHeavy(p, eRM, bw, eq) + " · Тяга 4×5 · " else "Взрывные отжимания 4×8 · ") + "Тест $pl 1×макс · $pu$v 4×8 · $di$v 4×8."
                    Phase.SHARPEN -> (if (eq.gym) benchHeavy(p, eRM, bw, eq) + " · " else "Взрывные отжимания 3×6 · ") + "$pu 5×5 · $di 4×6. Без отказа."
                    Phase.TAPER -> (if (eq.gym) benchHeavy(p, eRM, bw, eq) + " · " else "Отжимания 2×12 · ") + "$pu 3×5 · $di 3×8 · тонус."
                }
                title to "Разминка 8–10 мин: 5 мин скакалка/велотренажёр + суставная + 1–2 разминочных подхода с лёгким весом перед базовыми.\nРабота: $t\nПрехаб плеч (после силовой): наружная ротация с резиной 2×15 + лицевые тяги 2×15 + лопатки Y/T 2×12 — бережёт жим и подтягивания.\nЗаминка: растяжка 8–10 мин на рабочие мышцы по 30 с + ролик при наличии."
            }
            // In SHARPEN and TAPER the work text is the same with or without a gym; only the title
            // still reflects eq.gym.
            Pm.LOWER -> {
                val title = if (eq.gym) "сила: ноги (зал) + кор" else "сила: ноги — калистеника + кор"
                val t = when (p) {
                    Phase.BASE -> if (eq.gym) "Присед со штангой 4×8 техника · Румынская тяга 3×10 · Выпады с гантелями 3×10 · Икры 3×15 · Планка 3×45 с." else "Приседания 4×20 техника · Болгарские сплит-приседы 3×10/ногу · Ягодичный мост 3×15 · Подъёмы на носки 3×20 · Планка 3×45 с."
                    Phase.BUILD -> if (eq.gym) "Присед 5×5 (отдых 2–3 мин) · Становая 3×5 · Выпады с весом 4×8 · Запрыгивания 3×5 · Кор 10 мин." else "Болгарские сплит-приседы 4×10/ногу · Прыжковые выпады 4×8/ногу · Одноногий мост 3×12 · Запрыгивания 3×5 · Кор 10 мин."
                    Phase.PEAK -> if (eq.gym) "Присед 4×4 мощно (отдых 3 мин) · Становая 3×3 · Плиометрика 5×3. Сила под спринт." else "Пистолетик (прогрессия) 4×5/ногу · Прыжковые приседы 5×5 · Плиометрика 5×3. Под спринт."
                    Phase.SHARPEN -> "Лёгкая силовая 3×4 + плиометрика. Без забивания."
                    Phase.TAPER -> "Подвижность + 2 лёгких подхода приседаний. Разгрузка."
                }
                title to "Разминка 8–10 мин: 5 мин скакалка/велотренажёр + суставная + 1–2 разминочных подхода с лёгким весом перед базовыми.\nРабота: $t\nЗащита от травм: нордические сгибания 3×6 (бицепс бедра под спринт) + эксцентрические подъёмы на носки 3×12 (ахилл).\nЗаминка: растяжка 8–10 мин на рабочие мышцы по 30 с + ролик при наличии."
            }
            // The rope finisher is added only when eq.rope is set. Otherwise nothing is added
            // between the work and the cool-down lines.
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
            Pm.TECHCOMBAT -> "рукопашка: техника" to "Разминка 10–12 мин: суставная + лёгкое ОФП + 5 мин тени/техники в спокойном темпе + мобилизация плеч, бёдер, шеи.\nРабота: удары руками/ногами по технике · страховка-падения · клинч и контроль · защита от захватов · лёгкий позиционный спарринг 3×3 мин (отдых 90 с) · шея и грип 5 мин.\nЗаминка: 3 мин дыхательного восстановления + растяжка плеч, шеи, бёдер 8 мин."
            // The title depends on eq.gym. Without a gym the bench part is dropped entirely, not
            // replaced by push-ups.
            Pm.CIRCUIT -> {
                val title = if (eq.gym) "жим (объём/тест) + круговая (зал)" else "круговая силовая выносливость (без зала)"
                // With a gym, s starts with the bench volume or test set from benchVolume plus a
                // joining phrase, and the phase circuit is appended after it. Without a gym, s is
                // empty here and ends up holding only the circuit.
                if (eq.gym) s = benchVolume(p, eRM, bw, eq) + "\nЗатем добивка + круг — "
                s = s + when (p) {
                    Phase.BASE -> "5 кругов: $pl 8 / $dl 10 / отжимания 15 / выпады 10 / планка 45 с. Отдых: 90 с."
                    Phase.BUILD -> "6 кругов: $pl / $dl / бёрпи / прыжковые выпады / скакалка 60 с / планка. Отдых: 75 с."
                    Phase.PEAK -> "Под тест: 100 м → $pl макс → $dl 12 → бёрпи 10 → раунд рукопашки 2 мин. 3–4 серии, отдых 2–3 мин."
                    Phase.SHARPEN -> "3 круга остро, акцент на скорость. Отдых: 90 с."
                    Phase.TAPER -> "2 лёгких круга, тонус."
                }
                title to "Разминка 8–10 мин: 5 мин скакалка/велотренажёр + суставная + 1–2 разминочных подхода с лёгким весом перед базовыми.\nРабота: $s\nЗаминка: растяжка 8–10 мин на рабочие мышцы по 30 с + ролик при наличии."
            }
            Pm.CORE -> "кор + навык + растяжка" to "Разминка 8–10 мин: 5 мин скакалка/велотренажёр + суставная + 1–2 разминочных подхода с лёгким весом перед базовыми.\nРабота: кор 15 мин (планка 3×45 с · подъёмы ног 3×15 · антиротация 3×10 · скручивания) · грип и шея 5 мин · страховка-падения.\nЗаминка: растяжка 8–10 мин на рабочие мышцы по 30 с + ролик при наличии."
            // The result is assigned to s, not to a local, because the shared variable is reused.
            // No other branch reads it afterwards.
            Pm.SWIM -> {
                s = when (p) {
                    Phase.BASE -> "8×50 м (дыхание/техника), отдых 30 с + 4×100 м спокойно. Безударно — бережёт голени."
                    Phase.BUILD -> "10×50 м быстрее + 4×100 м в темпе, отдых 20–30 с."
                    Phase.PEAK -> "20–25 мин непрерывно + 6×50 м. Можно прогнать 12-мин тест Купера в воде."
                    Phase.SHARPEN -> "15–20 мин легко, техника. Снятие нагрузки с ног."
                    Phase.TAPER -> "10–15 мин спокойно, релакс."
                }
                "плавание (бассейн, вечер)" to "Разминка в воде 5–8 мин: спокойно вольным стилем + растяжка плеч на бортике.\nРабота: $s\nЗаминка: 5 мин лёгкого плавания + растяжка плеч и спины."
            }
            // Fixed text, the same for every phase and equipment set, because p and eq are not
            // used in this branch.
            Pm.MOBILITY -> "восстановление + мобильность + прехаб связок" to "Лёгкий вечер (15–25 мин) — восстановиться к завтрашней нагрузке, а не добить себя:\n• Мобильность: грудной отдел, плечи, бёдра, голеностоп — 8–10 мин.\n• Прехаб ахилла/икр: эксцентрические подъёмы на носки 3×12 (медленно вниз) — главная профилактика травм бегуна.\n• Прехаб плеч: наружная ротация с резиной 2×15 + лопатки (Y/T) 2×12 + лицевые тяги 2×15 — бережёт жим и подтягивания.\n• Хват/шея под рукопашку: вис на турнике 3×макс + борцовский мост аккуратно 2×30 с.\nБез жести, пульс низкий."
            // The rest-day branch of planFor and weekSessions also use this entry, and both take
            // only the text (.second).
            Pm.REST -> "полный отдых" to "ВЫХОДНОЙ — никакой тренировки, и это ЧАСТЬ программы. Связки и нервная система догоняют именно сегодня.\nМожно: прогулка 15–20 мин, лёгкая растяжка/мобильность, баня. Нельзя «добить» бег или железо.\nВыспись 8–9 ч, поешь белок — завтра нагрузка зайдёт лучше."
            // The vest appears only in BUILD. From PEAK on, the text explicitly trains at
            // bodyweight, and TAPER adds a 48-hour limit before the test.
            Pm.BARWORK -> {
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

    // ─────────────────────────── Your day plan ───────────────────────

    private fun fmt(min: Int) = "%d:%02d".format(min / 60, min % 60)

    /** PM training time: pool start for a swim, gym start for gym strength days when a gym is available,
     *  otherwise 18:30 on off-days or 30 minutes after work ends. Clamped to 05:00–20:30. */
    private fun pmTimeFor(c: Context, pm: Pm, isOff: Boolean): Int {
        // Priority order: a swim uses the pool start even when a gym exists. UPPER, LOWER and
        // CIRCUIT use the gym start only with hasGym. Otherwise off-days get 18:30 (1110) and work
        // days get workEnd + 30, so workEnd 17:00 (1020) gives 1050, which is 17:30.
        val raw = when {
            pm == Pm.SWIM -> SettingsStore.poolStart(c)
            pm in listOf(Pm.UPPER, Pm.LOWER, Pm.CIRCUIT) && SettingsStore.hasGym(c) -> SettingsStore.gymStart(c)
            isOff -> 18 * 60 + 30
            else -> SettingsStore.workEnd(c) + 30
        }
        // Clamped to 300..1230, that is 05:00–20:30. A setting outside that window, such as a
        // 22:00 pool start, is shown at 20:30.
        return raw.coerceIn(5 * 60, 20 * 60 + 30)
    }

    /** Work day: morning PT three hours before work (not before 05:00); work, lunch and
     *  the PM session come from the settings; sleep at 22:30. */
    private fun workDayPlan(c: Context, pmTrain: Int): DayPlan {
        // All three values are minutes since midnight, which fmt renders as h:mm.
        val workStart = SettingsStore.workStart(c)
        val workEnd = SettingsStore.workEnd(c)
        val lunch = SettingsStore.lunchStart(c)
        // The morning session is three hours before work but not before 05:00. workStart 08:00
        // (480) gives 300, which is 05:00; workStart 09:30 (570) gives 390, which is 06:30.
        val amTrain = (workStart - 3 * 60).coerceAtLeast(5 * 60)
        // A start before 15:00 counts as midday, which changes the snack and dinner anchors;
        // planFor uses the same cut-off for its titles. DayPlan arguments are positional: wake,
        // amTrain, postAm, breakfast, snack1, lunch, snack2, preEve, pmTrain, postPm, dinner,
        // sleep. All are Int, so swapping two still compiles.
        return if (pmTrain < 15 * 60) {
            // Midday session: snack 90 min before it, dinner 2.5 h after work ends.
            DayPlan(
                amTrain - 15,
                amTrain,
                amTrain + 70,
                amTrain + 75,
                workStart + 60,
                lunch,
                maxOf(pmTrain - 90, workStart + 30),
                pmTrain - 20,
                pmTrain,
                pmTrain + 80,
                workEnd + 150,
                22 * 60 + 30,
            )
        } else {
            // For an evening session, snack2 is 2.5 h before training but not earlier than two
            // hours after lunch, and dinner is 100 min after the start. With workEnd 17:00 and
            // lunch 13:00: pmTrain is 17:30 (1050), snack2 is max(900, 900), which is 15:00,
            // postPm is 18:50 and dinner is 19:10.
            DayPlan(
                amTrain - 15,
                amTrain,
                amTrain + 70,
                amTrain + 75,
                workStart + 60,
                lunch,
                maxOf(pmTrain - 150, lunch + 2 * 60),
                pmTrain - 20,
                pmTrain,
                pmTrain + 80,
                pmTrain + 100,
                22 * 60 + 30,
            )
        }
    }

    /** Off-day: fixed morning anchors, PM session at the given time, sleep at 22:30. */
    private fun offDayPlan(pmTrain: Int): DayPlan {
        // Midday session: snack 90 min before it (not before 10:00), dinner at 21:00.
        return if (pmTrain < 15 * 60) {
            // Off days use fixed anchors: wake 07:30, morning session 08:00, post-session 09:10,
            // breakfast 09:15, snack 12:00 and lunch 13:00. A midday session at 11:00 (660) gets
            // snack2 at max(570, 600), which is 10:00, and dinner at 21:00.
            DayPlan(
                7 * 60 + 30,
                8 * 60,
                9 * 60 + 10,
                9 * 60 + 15,
                12 * 60,
                13 * 60,
                maxOf(pmTrain - 90, 10 * 60),
                pmTrain - 20,
                pmTrain,
                pmTrain + 80,
                21 * 60,
                22 * 60 + 30,
            )
        } else {
            // When pmTimeFor falls back to 18:30 (1110), snack2 is max(960, 900), which is 16:00.
            // preEve is 18:10, postPm is 19:50 and dinner is 20:10.
            DayPlan(
                7 * 60 + 30,
                8 * 60,
                9 * 60 + 10,
                9 * 60 + 15,
                12 * 60,
                13 * 60,
                maxOf(pmTrain - 150, 15 * 60),
                pmTrain - 20,
                pmTrain,
                pmTrain + 80,
                pmTrain + 100,
                22 * 60 + 30,
            )
        }
    }

    /**
     * Maps a supplement slot to minutes within a DayPlan. CAFFEINE_AM falls 15 min before the
     * morning session, the same minute as wake. PRE_AM is 10 min before it, and NIGHT is 15 min
     * before sleep, so a 22:30 sleep gives 22:15.
     */
    internal fun slotMin(dp: DayPlan, slot: Slot): Int = when (slot) {
        Slot.CAFFEINE_AM -> dp.amTrain - 15
        Slot.PRE_AM -> dp.amTrain - 10
        Slot.POST_AM -> dp.postAm
        Slot.BREAKFAST -> dp.breakfast
        Slot.LUNCH -> dp.lunch
        Slot.PRE_PM -> dp.preEve
        Slot.POST_PM -> dp.postPm
        Slot.DINNER -> dp.dinner
        Slot.NIGHT -> dp.sleep - 15
    }

    /**
     * Turns the user's stack into supplement events. Each chosen supplement's schedule entries are
     * grouped by slot, and each slot becomes one event at the minute slotMin gives, with its doses
     * joined by " · ". A null from slotMin excludes that slot for the current day type.
     */
    private fun appendSupps(context: Context, list: MutableList<ScheduleEvent>, caffeine: Boolean, slotMin: (Slot) -> Int?) {
        val stack = StackStore.load(context)
        // An empty stack produces a single 07:30 prompt event instead of a schedule, on every day
        // type.
        if (stack.isEmpty()) {
            list += ScheduleEvent(
                LocalTime.of(7, 30), EventType.SUPPLEMENT, "Добавки не выбраны",
                "Открой «Добавки → Мой микс» и добавь то, что купил — точное расписание приёма появится здесь."
            )
            return
        }
        val bySlot = LinkedHashMap<Slot, MutableList<String>>()
        for (id in stack) {
            // An id that SuppRepo cannot resolve is skipped, and the remaining supplements are
            // still scheduled.
            val s = SuppRepo.byId(context, id) ?: continue
            for ((slot, dose) in SuppPlan.scheduleFor(id, s)) {
                // Caffeine-slot entries are dropped unless the caller allows caffeine today.
                if (slot == Slot.CAFFEINE_AM && !caffeine) continue
                // Slots with no time for this day type are dropped before grouping, so they never
                // create an empty event.
                if (slotMin(slot) == null) continue
                // A blank dose shows the name alone. Otherwise the label is "name — dose", plus
                // units in parentheses when SuppDose returns them.
                val base = if (dose.isBlank()) s.name else "${s.name} — $dose"
                // Optional unit form for the dose, appended in parentheses.
                val units = SuppDose.unitsLabel(context, id, dose)
                bySlot.getOrPut(slot) { mutableListOf() } += if (units != null) "$base ($units)" else base
            }
        }
        // bySlot is a LinkedHashMap, so events are appended in the order their slots were first
        // met. Callers sort by time afterwards.
        for ((slot, items) in bySlot) {
            val m = slotMin(slot) ?: continue
            if (items.isEmpty()) continue
            // LocalTime.of throws for hours above 23 or negative values, so m must stay within
            // 0..1439 for every slot time the caller's function returns.
            list += ScheduleEvent(
                LocalTime.of(m / 60, m % 60), EventType.SUPPLEMENT,
                SuppPlan.slotTitle(slot), items.joinToString(" · ")
            )
        }
    }

    /** Полный план дня. */
    fun planFor(context: Context, today: LocalDate): List<ScheduleEvent> {
        // Builds one day's events for one of four cases, checked in order: duty today, duty
        // yesterday, a training day, or a rest day (planned rest or red readiness on a training
        // day). Each branch appends events in any order and returns them through sortedByTime.
        val list = mutableListOf<ScheduleEvent>()
        // ds and de are the duty start and end in minutes since midnight. The text treats de as
        // the next day's time.
        val ds = SettingsStore.dutyStart(context)
        val de = SettingsStore.dutyEnd(context)

        // ДЕНЬ НАРЯДА (не является workDayPlan — отдельный формат).
        if (DutyStore.isDuty(context, today)) {
            // The wake time is 90 min before duty but not before 05:00, so ds 08:00 (480) gives
            // 06:30. The same clamped value is repeated inside the text.
            planForAddM(list, (ds - 90).coerceAtLeast(5 * 60), EventType.WAKE,
                "Подъём перед нарядом",
                "Наряд в ${fmt(ds)} — встань минимум за 1,5 ч (в ${fmt((ds - 90).coerceAtLeast(5 * 60))}). Спокойно соберись, не в спешке.")
            // The meal is 75 min before duty but not before 05:15, so it always comes at least 15
            // min after the duty wake.
            planForAddM(list, (ds - 75).coerceAtLeast(5 * 60 + 15), EventType.MEAL, "Перед нарядом — поесть плотно",
                "Заступаешь в ${fmt(ds)}, до ${fmt(de)} завтра. Сложные углеводы + белок. " +
                    "С собой: вода 2 л, орехи, банан, протеин-батончик. Завтра после наряда — выходной.")

            planForAddM(list, ds, EventType.MOBILITY, "Заступаешь в наряд (${fmt(ds)})", "До ${fmt(de)} завтра — полноценных тренировок нет, береги силы. " +
                    "Пей воду 2–2,5 л, двигайся в паузах (ходьба, лёгкая разминка).")
            // These meal and mobility times are fixed and do not move with ds.
            planForAdd(list, 13, 30, EventType.MEAL, "Питание в наряде",
                "Поешь нормально: белок + сложные углеводы. Перекусы — орехи, банан, батончик.")
            planForAdd(list, 19, 0, EventType.MEAL, "Ужин в наряде", "Не пропускай. Белок + углеводы, чтобы не сесть к ночи.")
            planForAdd(list, 22, 0, EventType.MOBILITY, "Микро-разминка (если есть пауза)",
                "5–10 мин: суставная, приседания, отжимания, растяжка — чтобы не закостенеть. Без нагрузки.")
            // No caffeine on duty. PlanForSlotAnchor(ds) supplies the slot times for this day
            // type.
            appendSupps(context, list, caffeine = false, slotMin = PlanForSlotAnchor(ds))
            // Supplements are appended last and out of time order, so sorting by time restores
            // chronological order.
            return sortedByTime(list)
        }

        // ОБЫЧНЫЙ ДЕНЬ
        val p = phaseFor(today)
        // Read once here and reused for gymFocus, so the Equip value and the location text agree.
        val hasGym = SettingsStore.hasGym(context)
        val dow = today.dayOfWeek.value
        // Equip arguments are positional: gym, bar, dips, vest, dumbbells, bike, bench, rope.
        val eq = Equip(hasGym, SettingsStore.hasBar(context), SettingsStore.hasDips(context),
            SettingsStore.hasVest(context), SettingsStore.hasDumbbells(context), SettingsStore.hasBike(context),
            SettingsStore.hasBench(context), SettingsStore.hasRope(context))
        // bw and eRM feed pmDesc's bench loads. eRM is null when max reps or weight are not set.
        val bw = ProfileStore.active(context).weightKg
        val eRM = benchERM(context)

        // ПОСЛЕ НАРЯДА (вчера был наряд) — заменяет все тренировки на день
        if (DutyStore.isDuty(context, today.minusDays(1))) {
            // The post-duty branch replaces all training. rt and rd are the recovery-jog title and
            // text, used only when readiness is neither red nor yellow and it is not a pool day.
            val (rt, rd) = amDesc(Am.RECOVERY, p)
            // Расписание сдвигается от времени ОКОНЧАНИЯ наряда (de).
            val poolDay = today.dayOfWeek.value in SettingsStore.poolDays(context) &&
                SettingsStore.hasPool(context)
            // Every post-duty time cascades from de and is capped at 23:30 (1410). Only sleep is
            // capped later, at 23:59, which keeps LocalTime valid.
            val cap = 24 * 60 - 30
            val breakfast = (de + 30).coerceAtMost(cap)
            // With de 08:00: breakfast 08:30, lunch 14:00, snack 16:00, recovery 17:00, dinner
            // 20:00 and sleep 21:30. With de 12:00, breakfast is 12:30 and lunch becomes 12:30 +
            // 150 min, which is 15:00. The snack moves to 16:30 and recovery to 17:15, while
            // dinner and sleep stay at their floors.
            val lunch = maxOf(14 * 60, breakfast + 150).coerceAtMost(cap)
            val snack = maxOf(16 * 60, lunch + 90).coerceAtMost(cap)
            val rec = maxOf(17 * 60, snack + 45).coerceAtMost(cap)
            val dinner = maxOf(20 * 60, rec + 120).coerceAtMost(cap)
            val sleep = maxOf(21 * 60 + 30, dinner + 60).coerceAtMost(24 * 60 - 1)

            planForAddM(list, de, EventType.WAKE, "Сменился с наряда (${fmt(de)})",
                "Спал ~4 ч. Сегодня ВЫХОДНОЙ после наряда — никакой жести. Поешь, попей воды и поспи днём 1–2 ч.")

            planForAddM(list, breakfast, EventType.MEAL, "Завтрак после наряда",
                "Первый нормальный приём: 150–200 г белка + сложные углеводы + овощи. Восполни ресурс.")

            planForAddM(list, lunch, EventType.MEAL, "Обед", "Сложные углеводы + белок + овощи. После — дневной сон 1–2 ч, добираем недосып.")
            planForAddM(list, snack, EventType.SNACK, "Перекус", "Творог/йогурт + фрукт. Держим белок.")

            // Red and yellow readiness override the pool day. Any other level trains with a pool
            // session or the recovery jog at the rec time.
            val pdReady = ReadinessStore.level(context, today)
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
            // Each reminder is destructured as hour, minute and text, and planForAdd clamps those
            // values.
            for ((h, m, t) in customReminders(context, today)) planForAdd(list, h, m, EventType.SUPPLEMENT, t, "Личное напоминание (добавлено вручную).")
            // Slot times come from this branch's cascade rather than from a DayPlan.
            appendSupps(context, list, caffeine = false, slotMin = PlanForSlotTargets(breakfast, lunch, rec, cap, dinner, sleep))
            return sortedByTime(list)
        }

        // Тренировочный день или день отдыха по расписанию.
        // offDay means no work today, which is separate from td.rest. It only changes timing and
        // wording.
        val offDay = dow in SettingsStore.offDays(context)
        // td.rest comes from the rest weekday alone. Red readiness is handled separately through
        // redRest.
        val td = trainingDay(context, dow, p)

        // Deload is judged from days to the test, not from the calendar week, so the "week" is any
        // date in the two deload windows.
        val deload = isDeloadWeek(today)
        // Only "RED", "YELLOW" and "GREEN" are compared below. Any other value, including no
        // entry, behaves like green but without the green note.
        val ready = ReadinessStore.level(context, today)
        // КРАСНАЯ ГОТОВНОСТЬ = умный отдых. Применяем ТОЛЬКО если эта сессия
        // была бы тренировкой (не rest-день). В «чистый» выходной — показываем
        // обычное содержимое, иначе пользователь увидит «ОТДЫХ ВМЕСТО ТРЕНИРОВКИ»,
        // будто должен тренироваться, хотя тренировки сегодня нет физически.
        val redRest = ready == "RED" && !td.rest
        // These nested checks let only a non-rest day whose readiness is not RED reach the
        // training timeline. A planned rest day and a red training day both fall through to the
        // rest timeline below.
        if (!td.rest) {
        if (ready != "RED") {
            var am = td.am
            val pm = td.pm
            var load = td.load
            val yellow = ready == "YELLOW"
            // HARD becomes an easy morning run with MOD load in deload weeks and on yellow days.
            // MOD and EASY days are unchanged, and the afternoon session is never changed.
            if ((deload || yellow) && load == Load.HARD) { am = Am.EASY; load = Load.MOD }
            val pmStart = pmTimeFor(context, pm, offDay)
            // pmStart is fixed before the plan is chosen, and both plan builders use it unchanged
            // as pmTrain.
            val dp = if (offDay) offDayPlan(pmStart) else workDayPlan(context, pmStart)

            // midday uses the same 15:00 cut-off as workDayPlan and offDayPlan, so titles and
            // snack wording match the chosen plan.
            val midday = dp.pmTrain < 15 * 60
            val gymFocus = pm in listOf(Pm.UPPER, Pm.LOWER, Pm.CIRCUIT) && hasGym
            // Caffeine is judged on the downgraded session, so a deload or yellow day that started
            // as HARD never gets the caffeine slot.
            val cafOk = caffeineDay(TrainingDay(false, am, pm, load))

            val (amT, amD0) = amDesc(am, p)
            val (pmT, pmD0) = pmDesc(pm, p, eq, eRM, bw)
            val wx = weatherNoteFor(context, today)
            val deloadNote = if (deload) "🔻 Разгрузочная неделя: режь объём ~на 45% (меньше подходов/серий), темп и вес держи. Плановая разгрузка — восстанавливаемся." else ""
            val readyNote = if (ready == "YELLOW") "🟡 Готовность так себе: интенсивность снижена — объём/темп легче, без отказа." else if (ready == "GREEN") "🟢 Готов — тренируйся по плану." else ""
            // The morning text starts with the work or off-day line, followed by the readiness,
            // deload and weather notes and the session text. Blank parts are filtered out, so no
            // empty lines appear.
            val amD = listOf(if (offDay) "Выходной от работы — тренируйся когда удобно. Сегодня: ${loadLabel(load)}." else "Рабочий день (на работу к ${fmt(SettingsStore.workStart(context))}, домой к ${fmt(SettingsStore.workEnd(context))}). Утро — до работы. Сегодня: ${loadLabel(load)}.", readyNote, deloadNote, wx, amD0).filter { it.isNotBlank() }.joinToString("\n")
            // The afternoon text repeats only the yellow note, never the green one, and always
            // repeats the deload note.
            val pmDetail = listOf(if (yellow) readyNote else "", deloadNote, pmD0).filter { it.isNotBlank() }.joinToString("\n")
            // The location comes first: pool, gym, bar or home. Any other session gets "after
            // work" on work days and nothing on off days, and an empty location is filtered out
            // when joined.
            val pmWhere = when {
                pm == Pm.SWIM -> "Бассейн ${fmt(SettingsStore.poolStart(context))}–${fmt(SettingsStore.poolEnd(context))}."
                gymFocus -> "Зал ${fmt(SettingsStore.gymStart(context))}–${fmt(SettingsStore.gymEnd(context))}."
                pm == Pm.BARWORK -> "Турник/площадка, вечером."
                pm == Pm.MOBILITY -> "Дома, вечером."
                !offDay -> "После работы."
                else -> ""
            }
            val pmTitle = (if (midday) "День · " else "Вечер · ") + pmT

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
            // The title marks the snack as "at work" on work days only. Its time is snack1 from
            // the chosen plan.
            planForAddM(list, dp.snack1, EventType.SNACK, if (offDay) "Перекус" else "Перекус (на работе)", "Творог/йогурт + фрукт или протеин. Держим белок и энергию.")
            // On a midday gym day that starts before lunch, the lunch text calls itself the main
            // meal after the gym.
            planForAddM(list, dp.lunch, EventType.MEAL, if (offDay) "Обед" else "Обед (на работе)",
                (if (!offDay) "Обед ${fmt(SettingsStore.lunchStart(context))}–${fmt(SettingsStore.lunchEnd(context))}. " else "") +
                        (if (gymFocus && midday && dp.pmTrain < dp.lunch) "После зала — это твой главный приём: " else "") +
                        "Сложные углеводы + 150–200 г белка + овощи + масло.")
            // The afternoon snack is dropped only on midday days where it would fall within 45 min
            // of the morning snack. With work at 08:00 and training at 11:00, snack1 is 09:00 and
            // snack2 is 09:30, 30 min apart, so it is dropped.
            if (!midday || abs(dp.snack2 - dp.snack1) >= 45) {
                planForAddM(list, dp.snack2, EventType.SNACK, if (midday) "Перекус перед залом" else "Перекус перед вечером",
                    if (midday) "Лёгкий углевод + кофе/вода за ~1–1,5 ч до зала. Не наедайся."
                    else "Фрукт + орехи или бутерброд с индейкой. Готовимся к вечерней тренировке.")
            }
            // The light pre-evening meal appears only on off days with an evening session. On work
            // days preEve is not added as an event.
            if (offDay && !midday) planForAddM(list, dp.preEve, EventType.MEAL, "Лёгкая еда перед вечером",
                "Лёгкие углеводы + немного белка (рис + индейка / тост + яйцо). Не жирное.")

            planForAddM(list, dp.pmTrain, EventType.TRAINING, pmTitle,
                listOf(pmWhere, pmDetail).filter { it.isNotBlank() }.joinToString("\n"))
            planForAddM(list, dp.postPm, EventType.HYDRATE, "После тренировки — вода/восстановление",
                "В тяжёлой работе — изотоник (электролиты + 30–60 г углеводов/час). Вода + белок после.")
            planForAddM(list, dp.dinner, EventType.MEAL, "Ужин", "Белок 150–200 г (рыба/мясо/творог) + углеводы (картофель/рис) + овощи.")

            planForAddM(list, dp.sleep, EventType.SLEEP, "Сон 8–9 ч", "Экраны в сторону, свет тише. Цель 8–9 ч — это снижает травмы и ускоряет прогресс. На ночь ~40 г медленного белка.")
            for ((h, m, t) in customReminders(context, today)) planForAdd(list, h, m, EventType.SUPPLEMENT, t, "Личное напоминание (добавлено вручную).")
            // Caffeine is passed only for qualifying days, and PlanForSlotMinutes(dp) supplies the
            // slot times from this DayPlan.
            appendSupps(context, list, caffeine = cafOk, slotMin = PlanForSlotMinutes(dp))
            return sortedByTime(list)
        }
        // ready == RED и сегодня был бы тренировочный день → умный отдых.
        }

        // ДЕНЬ ОТДЫХА — максимум восстановления.
        planForAddM(list, 8 * 60, EventType.WAKE, if (redRest) "Подъём — красная готовность" else "Подъём (выходной)",
            if (redRest) "🔴 Чек готовности: перегруз/недосып. Сегодня ОТДЫХ вместо тренировки — это умнее, чем добить себя. Завтра войдёшь свежим."
            else "Без будильника-стресса. Сегодня ПОЛНЫЙ отдых — часть программы, не лень: связки и нервная система догоняют именно сегодня.")
        // Rest-day times are fixed and ignore the work and off-day settings.
        planForAddM(list, 9 * 60, EventType.MEAL, "Завтрак", "Спокойно и сыто. Норму белка (~120–150 г за день) держим и в отдых.")
        val restTitle = if (redRest) "Красный день — отдых + лёгкая мобильность" else "Выходной — отдых + мобильность"
        // Only the text of the REST description is used. The title above depends on redRest.
        planForAddM(list, 11 * 60, EventType.MOBILITY, restTitle, pmDesc(Pm.REST, p, eq, eRM, bw).second)
        planForAddM(list, 13 * 60, EventType.MEAL, "Обед", "Сложные углеводы + 150–200 г белка + овощи.")
        planForAdd(list, 16, 0, EventType.SNACK, "Перекус", "Творог/йогурт + фрукт или орехи.")
        planForAddM(list, 20 * 60, EventType.MEAL, "Ужин", "Белок + углеводы + овощи. На ночь ~40 г медленного белка (творог/казеин).")
        planForAddM(list, 22 * 60 + 30, EventType.SLEEP, "Сон 8–9 ч", "Сон — главный восстановитель: меньше травм, лучше адаптация. Цель 8–9 ч.")
        for ((h, m, t) in customReminders(context, today)) planForAdd(list, h, m, EventType.SUPPLEMENT, t, "Личное напоминание (добавлено вручную).")
        // fixedSlots supplies the rest-day supplement times, and caffeine is always off.
        appendSupps(context, list, caffeine = false, slotMin = fixedSlots)
        return sortedByTime(list)
    }

    /** Добавляет событие, ограничивая часы и минуты допустимым диапазоном. */
    private fun planForAdd(list: MutableList<ScheduleEvent>, h: Int, m: Int, type: EventType, title: String, detail: String) {
        // Out-of-range values are clamped, not wrapped: hour 25 becomes 23 and minute 75 becomes
        // 59, so LocalTime.of never throws here.
        val t = LocalTime.of(h.coerceIn(0, 23), m.coerceIn(0, 59))
        list.add(ScheduleEvent(t, type, title, detail))
    }

    /** То же по числу минут от начала суток. */
    private fun planForAddM(list: MutableList<ScheduleEvent>, min: Int, type: EventType, title: String, detail: String) =
        planForAdd(list, (min.coerceIn(0, 1439)) / 60, (min.coerceIn(0, 1439)) % 60, type, title, detail)

    // ===== Короткие подписи активностей =====
    private fun amShort(a: Am): String = when (a) {
        // Short labels for the one-line focus on the home screen. LONG and SPRINT are shorter than
        // their amDesc titles.
        Am.INTERVALS -> "интервалы (VO2max)"
        Am.TEMPO -> "пороговый бег"
        Am.EASY -> "лёгкий аэробный бег"
        Am.RECOVERY -> "восстановительная трусца"
        Am.LONG -> "длинный бег / Купер"
        Am.SPRINT -> "спринт + 100 м"
        Am.SWIM_INT, Am.SWIM_REC -> "бег"
    }
    /**
     * Must handle every Pm value, because the when has no else branch. Only focusFor uses these
     * labels.
     */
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
        // Answers are summed, and a value of 2 counts as bad. For example, [2,2,1,0] has a total
        // of 5 and two bad answers, giving YELLOW. [1,1,1,1,1,1] totals 6 and gives RED with no
        // bad answer. An empty list gives GREEN.
        val total = answers.sum()
        val bad = answers.count { it == 2 }
        return when {
            // RED is checked first, so answers that meet both thresholds get RED.
            bad >= 3 || total >= 6 -> "RED"
            bad >= 2 || total >= 3 -> "YELLOW"
            else -> "GREEN"
        }
    }

    /**
     * Any string other than the three levels gets the neutral title.
     */
    fun readinessTitle(level: String) = when (level) {
        "GREEN" -> "🟢 Готов"
        "YELLOW" -> "🟡 Так себе"
        "RED" -> "🔴 Перегруз"
        else -> "Чек готовности"
    }

    /**
     * Any string other than the three levels gets empty advice.
     */
    fun readinessAdvice(level: String) = when (level) {
        "GREEN" -> "Восстановился — тренируйся по плану."
        "YELLOW" -> "Недовосстановление: интенсивность снижена (тяжёлое → лёгкое, объём меньше). Сделай, но без жести и отказа."
        "RED" -> "Перегруз/недосып: сегодня ОТДЫХ или только мобильность. Это умнее, чем добить себя — завтра войдёшь свежим."
        else -> ""
    }

    /** Короткая подпись для главного экрана: нагрузка дня (с учётом duty/готовности). */
    fun loadFor(context: Context, today: LocalDate): String {
        // The checks run in order, so red readiness wins over everything except duty today. A
        // post-duty day with red readiness therefore shows the readiness label.
        val r = ReadinessStore.level(context, today)
        if (r == "RED" && !DutyStore.isDuty(context, today)) return "отдых по готовности"
        if (DutyStore.isDuty(context, today)) return "наряд (24 ч)"
        if (DutyStore.isDuty(context, today.minusDays(1))) return "после наряда — восстановление"
        val td = trainingDay(context, today.dayOfWeek.value, phaseFor(today))
        // Only HARD days are labelled as reduced on yellow. Deload weeks are not reflected in this
        // label.
        if (r == "YELLOW" && td.load == Load.HARD) return "средний (снижено по готовности)"
        return loadLabel(td.load)
    }

    /** Короткий фокус на сегодня для одной строки на главном. */
    fun focusFor(context: Context, today: LocalDate): Pair<String, String> {
        // Readiness is not consulted here, so a red day still shows its planned sessions, unlike
        // loadFor.
        if (DutyStore.isDuty(context, today)) return "Наряд (24 ч)" to "тренировок нет"
        if (DutyStore.isDuty(context, today.minusDays(1))) return "После наряда" to "лёгкое восстановление"
        val td = trainingDay(context, today.dayOfWeek.value, phaseFor(today))
        if (td.rest) return "Выходной — отдых" to "восстановление"
        return amShort(td.am) to pmShort(td.pm)
    }

    /** Цель по жиму: диапазон от reps+6 до reps+9 повторов. */
    fun benchGoal(reps: Int) = "${reps + 6}–${reps + 9}"

    /** Целевые значения итоговых нормативов (жим — со своим весом из активного профиля). */
    fun testTargets(context: Context): List<TestTarget> {
        val w = ProfileStore.active(context).weightKg
        val reps = SettingsStore.benchReps(context)
        // With max reps set, the target range is reps+6 to reps+9, so 10 gives "16–19", followed
        // by the profile weight. Otherwise the text shows max and the weight.
        val bench = if (reps > 0) "${benchGoal(reps)} ($w кг)" else "макс ($w кг)"
        return listOf(
            TestTarget("3 км", "< 11:00"),
            TestTarget("100 м", "< 12,5 с"),
            TestTarget("Подтяг.", "25+"),
            TestTarget("Жим св.вес", bench)
        )
    }

    /** Строка про бег по кэшированной погоде на указанный день. */
    fun weatherNoteFor(context: Context, today: LocalDate): String =
        WeatherRepo.runNote(WeatherCache.day(context, today))

    /** Назначение утренней активности. */
    private fun amPurpose(a: Am): String = when (a) {
        // Covers the six morning kinds that trainingDay can produce. The swim kinds share the else
        // text.
        Am.INTERVALS -> "растим VO2max — мотор для 3 км"
        Am.TEMPO -> "порог — держать быстрый темп без закисления"
        Am.EASY -> "аэробная база, восстановление связок и сосудов"
        Am.RECOVERY -> "восстановление + прехаб связок против травм"
        Am.LONG -> "выносливость и контроль (тест Купера / 3 км)"
        Am.SPRINT -> "скорость и механика под 100 м"
        else -> "общая беговая форма"
    }

    /**
     * Runs planFor for the next day only to get a wake time: the first WAKE event, else the
     * earliest event, else 06:00.
     */
    fun tomorrowBrief(context: Context, today: LocalDate): TomorrowBrief {
        val d = today.plusDays(1)
        val wd = RU_DOW_FULL[d.dayOfWeek.value - 1]
        val sched = planFor(context, d)
        val wake = sched.firstOrNull { it.type == EventType.WAKE }?.time
            ?: sched.minByOrNull { it.time }?.time ?: LocalTime.of(6, 0)

        // For a duty day, the wake time is recomputed as duty start minus 90 min, not before 05:00
        // (300). This is the same value planFor uses for the duty wake.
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
        // Post-duty days keep the wake taken from planFor, which is the duty end time de.
        if (DutyStore.isDuty(context, d.minusDays(1))) {
            val end = SettingsStore.dutyEnd(context)
            return TomorrowBrief(
                wd, wake,
                "После наряда", "лёгкое восстановление",
                "Сменишься ~${fmt(end)}, день выходной — только лёгкое восстановление, отсыпайся.",
                "После наряда"
            )
        }
        // focusFor and trainingDay are evaluated for the same date and settings, so purpose and
        // titles agree. Both duty cases have already returned above.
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
        // doseToMg parses the dose text into mg. Powder returns grams (mg / 1000), or 0 when the
        // dose cannot be parsed. Any form other than powder, cap or tab counts as 0.
        val mgTarget = SuppDose.doseToMg(dose)
        return when (form) {
            "powder" -> (mgTarget ?: 0.0) / 1000.0
            "cap", "tab" -> {
                // An unknown per-unit strength or an unparsed dose counts as one unit. Otherwise
                // the target is divided by the unit strength and rounded, with a minimum of 1. For
                // example, 5000 mg with 2000 mg tablets gives 2.5, which rounds to 3. 600 mg with
                // 1000 mg tablets gives 0.6, which is counted as 1.
                val per = SuppFormStore.mg(context, id).toDouble()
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
        // Repeats planFor's day decisions to find which scheduled intakes a date would have, then
        // sums amountPerIntake for each kept slot.
        val form = SuppFormStore.form(context, id)
        // Without a recorded form, nothing is counted for any day.
        if (form.isBlank()) return 0.0
        val duty = DutyStore.isDuty(context, date)
        val postDuty = DutyStore.isDuty(context, date.minusDays(1))
        val readiness = ReadinessStore.level(context, date)
        // Duty and post-duty days have no TrainingDay, so capOn is false for them.
        val td0 = if (duty || postDuty) null else trainingDay(context, date.dayOfWeek.value, phaseFor(date))
        // rest covers both the planned rest weekday and red readiness on a training day.
        val rest = td0?.rest == true || (td0 != null && readiness == "RED")
        // The same HARD-to-MOD downgrade as planFor, so caffeine counting follows the session the
        // plan actually shows.
        val td = if (td0 != null && !rest && (isDeloadWeek(date) || readiness == "YELLOW") && td0.load == Load.HARD)
            td0.copy(am = Am.EASY, load = Load.MOD) else td0
        val capOn = td != null && !rest && caffeineDay(td)
        var total = 0.0
        for ((slot, dose) in SuppPlan.scheduleFor(id, supp)) {
            if (slot == Slot.CAFFEINE_AM && !capOn) continue
            // Duty days keep only the meal slots, post-duty days drop the caffeine, pre-morning
            // and post-morning slots, and rest days keep the meals and night.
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
        // Returns null when the supplement, its form or a positive stock is missing.
        val supp = SuppRepo.byId(context, id) ?: return null
        val form = SuppFormStore.form(context, id)
        if (form.isBlank()) return null
        val stock = SuppStockStore.amount(context, id)
        if (stock <= 0) return null
        val unit = if (form == "powder") "г" else "шт"

        // Uses the system date, so results change from day to day even when no input changes.
        val today = LocalDate.now()
        // Without a stored stock date, counting starts today and nothing is deducted.
        val stockDate = SuppStockStore.date(context, id) ?: today
        // Расход между датой закупки и сегодня
        var spent = 0.0
        var d = stockDate; var guard = 0
        // Consumption is simulated day by day from the stock date up to yesterday, for at most 730
        // days. Each day repeats the plan decisions with the current settings, not the settings
        // that applied then.
        while (d.isBefore(today) && guard < 730) { spent += suppDailyAmount(context, id, supp, d); d = d.plusDays(1); guard++ }
        val remaining = (stock - spent).coerceAtLeast(0.0)
        // среднее по следующей неделе
        var week = 0.0; for (i in 0..6) week += suppDailyAmount(context, id, supp, today.plusDays(i.toLong()))
        // The average covers today and the next six days, so planned rest and duty days in that
        // window lower it.
        val avg = week / 7.0
        // For example, 90 g remaining at 5 g per day gives 18 days, and the reorder date is today
        // + 15, never earlier than today. A zero average gives null for both days and the reorder
        // date.
        val days = if (avg <= 0) null else Math.floor(remaining / avg).toInt()
        val reorder = days?.let { today.plusDays((it - 3).coerceAtLeast(0).toLong()) }
        return SuppStatus(remaining, avg, days, reorder, unit)
    }

    /**
     * Сетка недели: 7 дней × (AM, PM) + место/время.
     * Дни наряда и отдыха — с человекочитаемой отметкой.
     */
    fun weekSessions(context: Context): List<DaySession> {
        val today = LocalDate.now()
        // monday is the ISO week start containing today, so the grid always shows Monday to Sunday
        // of the current week.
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
        // Days are checked in planFor's order: duty, post-duty, planned rest, then training.
        // Readiness and deload are not applied in this grid.
        return (1..7).map { dow ->
            val date = monday.plusDays((dow - 1).toLong())
            // The phase is computed per date, so a week that crosses a phase boundary shows
            // different texts on either side of it.
            val phase = phaseFor(date)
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
                    // The location mirrors planFor's pmWhere, but the pool shows only its start
                    // time and other sessions show "Вечер" regardless of work days.
                    val isGym = td.pm in listOf(Pm.UPPER, Pm.LOWER, Pm.CIRCUIT) && hasGym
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

    // ---------- фазы ----------
    /**
     * range is display text only; nothing parses it back into dates.
     * Nothing here enforces that only one row is marked current.
     */
    data class PhaseRow(val name: String, val about: String, val range: String, val isCurrent: Boolean)

    /** Пять фаз с диапазонами дат, отсчитанными от TEST_DATE. */
    fun phaseRows(today: LocalDate): List<PhaseRow> {
        /**
         * The ranges reuse phaseFor's bands: BUILD from 70 to 50 days before, PEAK 49–22, SHARPEN
         * 21–8 and TAPER 7–0. BASE has no lower bound, so only its end is shown.
         */
        val cur = phaseFor(today)
        val t = TEST_DATE
        /**
         * The local fmt shadows the object's minute formatter and prints day.month with two digits
         * each.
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
    internal data class DayPlan(
        val wake: Int,
        val amTrain: Int, val postAm: Int,
        val breakfast: Int, val snack1: Int, val lunch: Int,
        val snack2: Int, val preEve: Int, val pmTrain: Int, val postPm: Int,
        val dinner: Int, val sleep: Int
    )

    fun setDayNote(context: Context, date: LocalDate, note: String) =
        DayNoteStore.setNote(context, date, note)

    /**
     * Every planFor branch except the duty day reads these reminders, destructuring each as hour,
     * minute and text.
     */
    fun customReminders(context: Context, date: LocalDate): List<CustomReminder> =
        ReminderStore.forDate(context, date)

    /** Пересчитать план после смены настроек — то же, что recalc. */
    fun syncPlan(context: Context) = recalc(context)

    /** Питание на сегодня: наряд, день после наряда, отдых, длинный бег или обычная тренировка. */
    fun todayNutrition(context: Context, today: LocalDate, baseCalories: Int, baseCarbs: Int): NutriDay {
        /**
         * Duty: 300 kcal less and 60% of the carbs. For example, 2800 kcal and 400 g become 2500
         * and 240.
         */
        if (DutyStore.isDuty(context, today)) {
            return NutriDay("Наряд", baseCalories - 300, (baseCarbs * 0.6).toInt(),
                "Ешь по голоду: белок + сложные углеводы. Без спортрежима.")
        }
        if (DutyStore.isDuty(context, today.minusDays(1))) {
            return NutriDay("После наряда — восстановление", baseCalories, baseCarbs,
                "Нормальная еда, упор на белок и сон. Без перегруза.")
        }
        val td = trainingDay(context, today.dayOfWeek.value, phaseFor(today))
        /**
         * Red readiness counts as rest here. The duty checks above have already returned, so they
         * need no repeat.
         */
        val rest = td.rest || ReadinessStore.level(context, today) == "RED"
        return when {
            // Rest: 150 kcal less and 80% of the carbs, so 400 g becomes 320. toInt truncates any
            // fraction.
            rest -> NutriDay("Лёгкий день / отдых", baseCalories - 150, (baseCarbs * 0.8).toInt(),
                "Углеводов меньше — день восстановления. Белок держим.")
            // A long-run morning adds 200 kcal and multiplies the carbs by 1.15, truncated to Int.
            // The deload and yellow downgrades leave LONG days unchanged, so they always get this
            // branch unless resting.
            td.am == Am.LONG -> NutriDay("Длинный бег / Купер", baseCalories + 200, (baseCarbs * 1.15).toInt(),
                "Углеводная загрузка: больше круп/риса до и после длинного бега.")
            else -> NutriDay("Тренировочный день", baseCalories, baseCarbs,
                "Углеводы вокруг тренировок (до/после).")
        }
    }

    /**
     * daysLeft and reorderBy are null together when the forecast average is zero. remaining never
     * goes below zero.
     */
    data class SuppStatus(
        val remaining: Double,
        val avgDaily: Double,
        val daysLeft: Int?,
        val reorderBy: LocalDate?,
        val unit: String,
    )

    data class TestTarget(val label: String, val value: String)

    /**
     * special carries a short banner only for duty and post-duty days and is empty otherwise. wake
     * is always set.
     */
    data class TomorrowBrief(
        val weekday: String,
        val wake: LocalTime,
        val amFocus: String,
        val pmFocus: String,
        val purpose: String,
        val special: String,
    )

    /** Internal day shape: rest flag, morning and afternoon sessions, and load. */
    private data class TrainingDay(
        val rest: Boolean,
        val am: Am,
        val pm: Pm,
        val load: Load,
    )
}
