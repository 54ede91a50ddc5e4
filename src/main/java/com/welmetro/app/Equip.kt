package com.welmetro.app

/**
 * Equipo que el atleta tiene disponible.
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
