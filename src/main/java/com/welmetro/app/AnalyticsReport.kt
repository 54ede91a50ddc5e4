package com.welmetro.app

/** Advanced-analytics report. */
data class AnalyticsReport(
    val daysSpan: Int, val workoutDays: Int,
    val ctl: Double, val atl: Double, val tsb: Double,
    val ctlSeries: List<Double>, val atlSeries: List<Double>,
    val formReliable: Boolean, val formLabel: String, val formAdvice: String,
    val acwr: Double?, val acwrLabel: String, val monotony: Double?, val strain: Double?,
    val loadSeries: List<Double>,
    val hrvToday: Double?, val hrvBaseline: Double?, val hrvCv: Double?, val hrvBand: String,
    val hrvSeries: List<Double>,
    val rhrToday: Long?, val rhrBaseline: Double?, val rhrDelta: Int?, val rhrSeries: List<Double>,
    val sleepMean14: Double?, val sleepDebt: Double?, val sleepLabel: String,
    val sleepSeries: List<Double>,
    val readiness: Int?, val readinessBand: String, val readinessWhy: String,
    val vo2max: Double?, val cooperEstM: Int?,
)
