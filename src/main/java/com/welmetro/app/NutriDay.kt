package com.welmetro.app

/** EN: One day of a nutrition plan / RU: Один день плана питания. */
data class NutriDay(val label: String, val calories: Int, val carbs: Int, val note: String)
