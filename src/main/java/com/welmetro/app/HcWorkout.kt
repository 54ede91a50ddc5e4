package com.welmetro.app

import java.time.Instant

/** Тренировка, прочитанная из Health Connect. */
data class HcWorkout(
    val name: String,
    val start: Instant,
    val minutes: Long
)
