package com.welmetro.app

/** EN: Colour palette definition / RU: Определение цветовой палитры. */
data class Palette(
    val key: String, val title: String,
    val accent: Long, val secondary: Long, val bg: Long,
    val surf1: Long, val surf2: Long, val deep: Long, val textHi: Long, val textLo: Long,
    val onAccent: Long,
)
