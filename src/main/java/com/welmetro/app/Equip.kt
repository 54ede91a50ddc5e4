package com.welmetro.app

/**
 * Снаряжение, доступное атлету.
 */
data class Equip(
    val gym: Boolean,
    val bar: Boolean,
    val dips: Boolean,
    val vest: Boolean,
    val dumbbells: Boolean,
    val bike: Boolean,
    val bench: Boolean,
    val rope: Boolean = false
)
