package com.welmetro.app

/** EN: Personalised daily nutrition target / RU: Персональная дневная цель по питанию. */
data class NutritionTarget(
    val calories: Int,
    val protein: Int,
    val carbs: Int,
    val fat: Int,
    val waterMl: Int,
    val weightRange: String   // ожидаемая перспективная целевая масса
)
