/*
 * Checks the load and readiness rules in Analytics.analyze and the Health Connect readings behind
 * HealthRepo.history, snapshot and suggestLevel, running under Robolectric. The rule tests build
 * day series with days() and pass them to analyze with a null second argument. The repository
 * tests insert records through the shadowed HealthConnectClient, grant a permission set and then
 * read. The granted set is changed between reads to show what a missing permission removes.
 */
package com.welmetro.app

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.SleepSessionRecord.Stage
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.test.core.app.ApplicationProvider
import com.welmetro.stubs.HealthConnectService
import com.welmetro.stubs.HealthConnectStore
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Analytics.analyze, HistoryBlock, healthSnapshot and suggestLevel; the reads go to the Health Connect stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HealthConnectService::class, HealthConnectStore::class])
class HealthRulesTest {
    private val c = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val zone = ZoneId.systemDefault()
    private val m = Metadata.manualEntry()

    /**
     * Builds n consecutive days, with index 0 the oldest; each metric is a function of the index,
     * load defaults to 0 and the other metrics default to null.
     */
    private fun days(n: Int, load: (Int) -> Double = { 0.0 }, sleep: (Int) -> Double? = { null },
                     rhr: (Int) -> Long? = { null }, hrv: (Int) -> Double? = { null }) =
        (0 until n).map { HealthRepo.DayMetric(LocalDate.of(2025, 1, 1).plusDays(it.toLong()), load(it), sleep(it), rhr(it), hrv(it)) }
    private fun an(h: List<HealthRepo.DayMetric>) = Analytics.analyze(h, null)
    /**
     * Returns the instant at hour h, in the local zone, on the day daysAgo days before today.
     */
    private fun noon(daysAgo: Long, h: Long = 12) = LocalDate.now().minusDays(daysAgo).atTime(h.toInt(), 0).atZone(zone).toInstant()
    private fun put(vararg r: Record) = runBlocking { HealthConnectClient.getOrCreate(c).insertRecords(r.toList()) }
    private fun session(start: Instant, min: Long, type: Int) =
        ExerciseSessionRecord(start, null, start.plusSeconds(min * 60), null, m, type, exerciseRoute = null)
    /**
     * Stages are laid end to end from start, with t moving forward after each one; totalMin
     * defaults to their sum, so an empty list needs an explicit length.
     */
    private fun sleep(end: Instant, stages: List<Pair<Long, Int>>, totalMin: Long = stages.sumOf { it.first }): SleepSessionRecord {
        val start = end.minusSeconds(totalMin * 60); var t = start
        return SleepSessionRecord(start, null, end, null, m, stages = stages.map { (min, type) -> Stage(t, t.plusSeconds(min * 60).also { t = it }, type) })
    }

    @Test fun formLoadAndMonotony() {
        assertEquals("Копим базу", an(days(41, { 50.0 })).formLabel)
        assertEquals(true, an(days(48, sleep = { 8.0 }) + days(42, { 50.0 })).formReliable)
        assertEquals("Пик свежести", an(days(90, { if (it < 75) 100.0 else 0.0 })).formLabel)
        assertEquals("Продуктивная усталость", an(days(90, { 100.0 })).formLabel)
        assertEquals("Сильная усталость", an(days(90, { if (it < 48) 0.0 else 100.0 }, sleep = { 8.0 })).formLabel)
        assertEquals("мало данных", an(days(30)).acwrLabel)
        assertEquals("низкая (недобор)", an(days(28, { if (it < 21) 100.0 else 0.0 })).acwrLabel)
        assertEquals("в норме", an(days(28, { 100.0 })).acwrLabel)
        assertEquals("повышенная", an(days(28, { if (it < 21) 40.0 else 70.0 })).acwrLabel)
        assertEquals("высокая — осторожно", an(days(28, { if (it < 21) 50.0 else 100.0 })).acwrLabel)
        // Seven equal loads have no spread, and the test expects no monotony in that case.
        assertNull(an(days(7, { 60.0 })).monotony)
        val r = an(days(7, { if (it % 2 == 0) 100.0 else 0.0 }))
        // Alternating 100 and 0 gives a total of 400, a mean of 57.14 and a sample standard
        // deviation of 53.45, and 57.14 / 53.45 is the expected 1.069; strain is the weekly total
        // times monotony.
        assertEquals(1.069, r.monotony!!, 0.001); assertEquals(400 * r.monotony!!, r.strain!!, 1e-9)
    }

    @Test fun hrvBaselineAndReadiness() {
        val geo = an(days(3, hrv = { listOf(40.0, 90.0, 60.0)[it] }))
        // 60 is the geometric mean of 40, 90 and 60 (the cube root of 216000), not their
        // arithmetic mean of 63.3.
        assertEquals(60.0, geo.hrvBaseline!!, 1e-9)
        // Sleep alone: last night 9 h scores 75 (weight 0.20), the 14-day mean 7.14 h scores 28.6 (0.15) → 55.
        val s = an(days(14, sleep = { if (it == 13) 9.0 else 7.0 }))
        assertEquals(55, s.readiness); assertEquals("YELLOW", s.readinessBand); assertEquals("Недосып за 2 недели", s.readinessWhy)
        // Two days of resting heart rate alone are expected to give no readiness score.
        assertNull(an(days(2, rhr = { 50L })).readiness)
        // HRV below norm and resting HR 5 above the 7-day mean cap the score at 40; 4 above scores 44.
        fun low(last: Long) = an(days(8, sleep = { 10.0 }, rhr = { if (it == 7) last else if (it % 2 == 0) 40L else 60L },
            hrv = { if (it == 7) 40.0 else if (it % 2 == 0) 50.0 else 70.0 }))
        assertEquals("ниже нормы", low(54).hrvBand)
        assertEquals(40, low(54).readiness); assertEquals(44, low(53).readiness)
        assertEquals("HRV ниже нормы, пульс покоя повышен", low(53).readinessWhy)
        assertEquals("GREEN", an(days(8, sleep = { 9.0 })).readinessBand)
    }

    @Test fun historyLoadPerDayAndSleepStages() = runBlocking {
        // With PERMS granted alone the test expects no HRV value; HRV appears only after HRV_PERM
        // is granted further down.
        HealthConnectStore.grant(c, HealthRepo.PERMS)
        put(session(noon(2), 45, ExerciseSessionRecord.EXERCISE_TYPE_RUNNING), session(noon(2, 18), 60, ExerciseSessionRecord.EXERCISE_TYPE_YOGA),
            session(noon(1), 30, ExerciseSessionRecord.EXERCISE_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING),
            sleep(noon(2, 7), listOf(200L to SleepSessionRecord.STAGE_TYPE_DEEP, 30L to SleepSessionRecord.STAGE_TYPE_AWAKE,
                160L to SleepSessionRecord.STAGE_TYPE_REM, 20L to SleepSessionRecord.STAGE_TYPE_OUT_OF_BED)),
            sleep(noon(2, 15), emptyList(), 120), sleep(noon(1, 7), emptyList(), 420),
            HeartRateVariabilityRmssdRecord(noon(1, 7), null, 50.0, m), HeartRateVariabilityRmssdRecord(noon(1, 8), null, 60.0, m),
            RestingHeartRateRecord(noon(1), null, 54, m))
        val h = HealthRepo.history(c, 7)!!
        assertEquals(LocalDate.now(), h.last().date); assertEquals(7, h.size)
        // The history ends today at index 6, so index 5 is yesterday and index 4 is the day
        // before.
        val (d2, d1) = h[4] to h[5]
        // Expected load is minutes times a per-type weight: running 45 × 1.0 plus yoga 60 × 0.3
        // gives 63, and the interval session 30 × 1.2 gives 36.
        assertEquals(45 * 1.0 + 60 * 0.3, d2.load, 1e-9); assertEquals(30 * 1.2, d1.load, 1e-9)
        // 6.0 h equals the 360 minutes of deep and REM stages, so the awake and out-of-bed stages
        // and the 120-minute afternoon session add nothing; yesterday's 420-minute session with no
        // stages counts in full.
        assertEquals(6.0, d2.sleepH!!, 1e-9); assertEquals(7.0, d1.sleepH!!, 1e-9)
        assertEquals(54L, d1.rhr); assertNull(d1.hrv)
        HealthConnectStore.grant(c, setOf(HealthRepo.HRV_PERM))
        // With HRV_PERM granted, yesterday's readings of 50 and 60 average to 55.
        assertEquals(55.0, HealthRepo.history(c, 7)!![5].hrv!!, 1e-9)
    }

    @Test fun snapshotBaselinesAndThresholds() = runBlocking {
        val now = Instant.now()
        // The reading is placed a minute ago but never earlier than 1 ms after local midnight, so
        // it falls on today even when the test runs just after midnight.
        val today = maxOf(now.minusSeconds(60), LocalDate.now().atStartOfDay(zone).toInstant().plusMillis(1))
        put(RestingHeartRateRecord(noon(2), null, 58, m), RestingHeartRateRecord(noon(3), null, 61, m),
            RestingHeartRateRecord(today, null, 66, m),
            HeartRateVariabilityRmssdRecord(noon(2), null, 40.0, m), HeartRateVariabilityRmssdRecord(noon(3), null, 90.0, m),
            HeartRateVariabilityRmssdRecord(today, null, 45.0, m),
            sleep(now.minusSeconds(3600), listOf(420L to SleepSessionRecord.STAGE_TYPE_LIGHT, 30L to SleepSessionRecord.STAGE_TYPE_AWAKE)),
            ActiveCaloriesBurnedRecord(today, null, now, null, Energy.kilocalories(0.6), m),
            DistanceRecord(today, null, now, null, Length.meters(50.0), m))
        // With the first entry of PERMS missing, the snapshot is expected to be null.
        HealthConnectStore.grant(c, HealthRepo.PERMS - HealthRepo.PERMS.first())
        assertNull(HealthRepo.snapshot(c))
        HealthConnectStore.grant(c, HealthRepo.REQUEST_PERMS)
        val s = HealthRepo.snapshot(c)!!
        // Today's 66 is the current value, and the baseline 59 comes from the earlier 58 and 61,
        // whose mean of 59.5 loses its fraction; sleep counts the 420 light minutes and leaves out
        // the 30 awake.
        assertEquals(7.0, s.sleepH!!, 1e-9); assertEquals(66L, s.restingHr); assertEquals(59L, s.restingBaseline)
        // The HRV baseline of 65 is the mean of the earlier readings 40 and 90.
        assertEquals(45.0, s.hrvMs!!, 1e-9); assertEquals(65.0, s.hrvBaseline!!, 1e-9)
        // The small 0.6 kcal and 50 m readings are expected to come back as null.
        assertNull(s.activeKcal); assertNull(s.distanceKm)
    }

    @Test fun suggestLevelPoints() {
        // Baselines are fixed at 60 whenever the matching metric is given, so each call varies
        // only the metric values.
        fun lvl(sleep: Double? = null, rhr: Long? = null, hrv: Double? = null) =
            HealthRepo.suggestLevel(HealthSnapshot(sleep, rhr, rhr?.let { 60L }, 0, emptyList(), hrvMs = hrv, hrvBaseline = hrv?.let { 60.0 }))
        // No data at all gives GREEN; 6 h of sleep with a resting pulse of 50 stays GREEN, a pulse
        // of 64 makes it YELLOW, and adding HRV 45 makes it RED.
        assertEquals("GREEN", lvl())
        assertEquals("GREEN", lvl(sleep = 6.0, rhr = 50))
        assertEquals("YELLOW", lvl(sleep = 6.0, rhr = 64))
        assertEquals("RED", lvl(sleep = 6.0, rhr = 64, hrv = 45.0))
        assertEquals("YELLOW", lvl(sleep = 5.4))
        assertEquals("YELLOW", lvl(rhr = 68))
        assertEquals("YELLOW", lvl(hrv = 44.0))
        assertEquals("GREEN", lvl(sleep = 6.5, rhr = 63, hrv = 53.0))
    }
}
