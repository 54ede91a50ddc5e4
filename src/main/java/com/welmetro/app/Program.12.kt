package com.welmetro.app

import java.time.LocalDate
import java.time.LocalTime

object Program {

    // Morning session kinds.
    private enum class Am { INTERVALS, EASY, TEMPO, RECOVERY, SPRINT, LONG, SWIM_INT, SWIM_REC }
    // Afternoon session kinds.
    private enum class Pm { UPPER, COMBAT, LOWER, TECHCOMBAT, CIRCUIT, CORE, SWIM, MOBILITY, REST, BARWORK }
    enum class Load { HARD, MOD, EASY, REST }

    /**
     * daysLeft and reorderBy are nullable, so consumers must handle either being absent; amounts
     * are in unit.
     */
    data class SuppStatus(
        val remaining: Double,
        val avgDaily: Double,
        val daysLeft: Int?,
        val reorderBy: LocalDate?,
        val unit: String,
    )

    /**
     * The value is text rather than a number, so each target carries its own format.
     */
    data class TestTarget(val label: String, val value: String)

    data class TomorrowBrief(
        val weekday: String,
        val wake: LocalTime,
        val amFocus: String,
        val pmFocus: String,
        val purpose: String,
        val special: String,
    )

    /**
     * Nothing here enforces that only one row is marked current.
     */
    data class PhaseRow(val rus: String, val about: String, val range: String, val current: Boolean)

    /** Internal day shape: rest flag, morning and afternoon sessions, and load. */
    private data class TrainingDay(
        val rest: Boolean,
        val am: Am,
        val pm: Pm,
        val load: Load,
    )
}
