package com.welmetro.app

/**
 * steps and workouts are always required; every other metric may be null, and the later ones
 * default to null so callers can omit them.
 */
data class HealthSnapshot(
    val sleepH: Double?,        // сон, ч
    val restingHr: Long?,       // пульс покоя (BPM)
    val restingBaseline: Long?, // базовая линия пульса покоя
    val steps: Long,            // шаги
    val workouts: List<HcWorkout>,
    val vo2Max: Double? = null, // VO2max (мл/мин/кг) — последнее значение
    val hrvMs: Double? = null,        // HRV, мс
    val hrvBaseline: Double? = null,  // базовая линия HRV
    val spo2: Double? = null,         // SpO2, %
    val activeKcal: Long? = null,     // активные ккал
    val distanceKm: Double? = null,   // дистанция, км
    val respRate: Double? = null,
)
