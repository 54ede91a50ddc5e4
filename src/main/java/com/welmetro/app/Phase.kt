/*
 * Defines the five training periodisation phases in declaration order, each carrying a Russian
 * display name in rus and a Russian description of that phase's training focus in about.
 */
package com.welmetro.app

/** EN: Training periodisation phase / RU: Фаза периодизации тренировок. */
enum class Phase(val rus: String, val about: String) {
    BASE("База",
        "Аэробная база, техника, общая сила, объём подтягиваний. Связки и дыхалка адаптируются."),
    BUILD("Развитие",
        "Интервалы, порог, силовая выносливость, кондиции под рукопашку, спринт-механика."),
    PEAK("Пик/специфика",
        "Моделируем тест: бег → подтягивания → рукопашка подряд, со свежими соперниками."),
    SHARPEN("Обострение",
        "Острая скорость, поддержание силы, контрольные прикидки на время."),
    /**
     * TAPER is declared last, so its ordinal is 4, the highest of the five.
     */
    TAPER("Подводка",
        "Снижаем объём, держим интенсивность точечно, выходим на пик к сдаче."),
}
