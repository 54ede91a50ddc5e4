package com.welmetro.app

import java.time.Instant

/** Entreno leído de Health Connect. */
data class HcWorkout(
    val name: String,
    val start: Instant,
    val minutes: Long
)
