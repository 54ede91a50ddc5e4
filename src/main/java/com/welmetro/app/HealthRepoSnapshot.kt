/*
 * Builds one snapshot of recent health metrics by querying Health Connect on the IO dispatcher,
 * each record type over its own time window ending now. A permission gate runs first, and then the
 * core reads (sleep, resting heart rate, steps and workouts) run inside one try block. Each
 * optional metric is checked against the same granted set and wrapped in its own runCatching. All
 * values are kept in locals and assembled into a HealthSnapshot only at the end.
 */
package com.welmetro.app

import android.content.Context
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads today's health snapshot from Health Connect. Returns null when the client is
 *  unavailable, required permissions are missing or a core read fails; optional metrics
 *  whose read fails are left null. */
internal suspend fun healthSnapshot(c: Context): HealthSnapshot? = withContext(Dispatchers.IO) {
    // With no client, the function returns before any permission query.
    val cl = HealthRepo.client(c) ?: return@withContext null
    // A failed permission query counts as no grants, so the check below returns null instead of
    // throwing.
    val granted = runCatching { cl.permissionController.getGrantedPermissions() }.getOrElse { emptySet() }
    // Every permission in HealthRepo.PERMS is required, while the optional permissions are tested
    // one by one further down.
    if (!granted.containsAll(HealthRepo.PERMS)) return@withContext null
    try {
        val zone = ZoneId.systemDefault()
        val now = Instant.now()
        // Local midnight in the system zone splits "today" from the baseline; at 09:00 local time,
        // today's windows cover 00:00 to 09:00.
        val todayStart = LocalDate.now().atStartOfDay(zone).toInstant()

        /* sleep — latest session within the last 20 hours */
        val sess = cl.readRecords(ReadRecordsRequest(SleepSessionRecord::class,
            TimeRangeFilter.between(now.minus(Duration.ofHours(20)), now))).records
        // Only the session with the latest end is used, so overlapping sessions are not added
        // together.
        val last = sess.maxByOrNull { it.endTime }
        val sleepMin = last?.let { s ->
            val asleep = s.stages.filter { it.stage != SleepSessionRecord.STAGE_TYPE_AWAKE
                && it.stage != SleepSessionRecord.STAGE_TYPE_OUT_OF_BED }
                .sumOf { Duration.between(it.startTime, it.endTime).toMinutes() }
            // A session without stages counts its whole span. Otherwise only stages other than
            // awake or out of bed are summed, each truncated to whole minutes. For example, 420
            // minutes asleep plus 30 minutes awake gives 420.
            if (s.stages.isEmpty()) Duration.between(s.startTime, s.endTime).toMinutes() else asleep
        }

        /* resting HR — newest today vs 14-day baseline */
        val rhr = cl.readRecords(ReadRecordsRequest(RestingHeartRateRecord::class,
            TimeRangeFilter.between(now.minus(Duration.ofDays(14)), now))).records
        // Both comparisons are strict, so a reading exactly at midnight counts neither as today
        // nor as baseline.
        val todayHr = rhr.filter { it.time.isAfter(todayStart) }.maxByOrNull { it.time }?.beatsPerMinute
        // Earlier readings are averaged and truncated, so 58, 60 and 61 give 59.67, which becomes
        // 59. The result is null when there are no earlier readings.
        val baseHr = rhr.filter { it.time.isBefore(todayStart) }.map { it.beatsPerMinute }
            .takeIf { it.isNotEmpty() }?.average()?.toLong()

        /* steps today */
        val steps = cl.readRecords(ReadRecordsRequest(StepsRecord::class,
            TimeRangeFilter.between(todayStart, now))).records.sumOf { it.count }

        /* today's workouts, ordered by start */
        val workouts = cl.readRecords(ReadRecordsRequest(ExerciseSessionRecord::class,
            TimeRangeFilter.between(todayStart, now))).records.sortedBy { it.startTime }
            .map { HcWorkout(HealthRepo.exName(it.exerciseType, it.title), it.startTime,
                Duration.between(it.startTime, it.endTime).toMinutes()) }

        /* VO2max — most recent within 120 days; only if granted */
        var vo2: Double? = null
        // A failed read is swallowed, which leaves vo2 null. Assigning the value inside the lambda
        // is why vo2 is a var.
        if (HealthRepo.VO2MAX_PERM in granted) runCatching {
            vo2 = cl.readRecords(ReadRecordsRequest(Vo2MaxRecord::class,
                TimeRangeFilter.between(now.minus(Duration.ofDays(120)), now))).records
                .maxByOrNull { it.time }?.vo2MillilitersPerMinuteKilogram
        }

        /* HRV (rMSSD, ms) — newest vs 14-day baseline */
        val hrv = if (HealthRepo.HRV_PERM in granted) runCatching {
            // This list is null when the permission is missing or the read fails, and both derived
            // values below then stay null.
            cl.readRecords(ReadRecordsRequest(HeartRateVariabilityRmssdRecord::class,
                TimeRangeFilter.between(now.minus(Duration.ofDays(14)), now))).records
        }.getOrNull() else null
        // Unlike resting heart rate, the newest HRV may come from before today. The baseline
        // excludes today's readings.
        val hrvMs = hrv?.maxByOrNull { it.time }?.heartRateVariabilityMillis
        val hrvBase = hrv?.filter { it.time.isBefore(todayStart) }?.map { it.heartRateVariabilityMillis }
            ?.takeIf { it.isNotEmpty() }?.average()

        /* SpO2 — newest reading of the last 2 days (%) */
        var spo2: Double? = null
        if (HealthRepo.SPO2_PERM in granted) runCatching {
            // The reading is stored as a percentage value, for example 97.0.
            spo2 = cl.readRecords(ReadRecordsRequest(OxygenSaturationRecord::class,
                TimeRangeFilter.between(now.minus(Duration.ofDays(2)), now))).records
                .maxByOrNull { it.time }?.percentage?.value
        }

        /* Active calories burned today (kcal); zero counts as missing. */
        var kcal: Long? = null
        if (HealthRepo.ACAL_PERM in granted) runCatching {
            // The double sum is truncated, so 0.8 kcal becomes 0 and is stored as null.
            kcal = cl.readRecords(ReadRecordsRequest(ActiveCaloriesBurnedRecord::class,
                TimeRangeFilter.between(todayStart, now))).records
                .sumOf { it.energy.inKilocalories }.toLong()
                .takeIf { it > 0L }
        }

        /* Distance today (km); values up to 50 m count as missing. */
        var distKm: Double? = null
        if (HealthRepo.DIST_PERM in granted) runCatching {
            // For example, 40 m gives 0.04 km, which is stored as null, while 60 m gives 0.06 km,
            // which is kept.
            distKm = (cl.readRecords(ReadRecordsRequest(DistanceRecord::class,
                TimeRangeFilter.between(todayStart, now))).records
                .sumOf { it.distance.inMeters } / 1000.0)
                .takeIf { it > 0.05 }
        }

        /* Respiratory rate — newest reading of the last 2 days (breaths/min). */
        var resp: Double? = null
        if (HealthRepo.RESP_PERM in granted) runCatching {
            // The newest reading from the last two days is taken, or null if there is none.
            resp = cl.readRecords(ReadRecordsRequest(RespiratoryRateRecord::class,
                TimeRangeFilter.between(now.minus(Duration.ofDays(2)), now))).records
                .maxByOrNull { it.time }?.rate
        }

        // Sleep minutes become hours here, so 450 gives 7.5.
        HealthSnapshot(sleepH = sleepMin?.let { it / 60.0 },
            restingHr = todayHr, restingBaseline = baseHr, steps = steps, workouts = workouts, vo2Max = vo2,
            hrvMs = hrvMs, hrvBaseline = hrvBase, spo2 = spo2, activeKcal = kcal,
            distanceKm = distKm, respRate = resp)
    } catch (e: Exception) {
        // Any exception in the core block throws away everything gathered so far.
        null
    }
}
