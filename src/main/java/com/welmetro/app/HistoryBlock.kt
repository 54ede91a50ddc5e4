/*
 * Builds a per-day series for the last `days` calendar days by reading exercise, sleep, resting
 * heart rate and, when permitted, HRV records over one shared time range. Each record type is
 * folded into its own map keyed by local date in the system zone. The final step walks the day
 * window and looks each date up in every map. Days without data get zero load and null for the
 * other metrics.
 */
package com.welmetro.app

import android.content.Context
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

// Агрегация последних N дней из записей: нагрузка (с весом по виду спорта),
// сон, пульс покоя и ВСР. В Health Connect ничего не пишется.
// Возвращает null, если Health Connect недоступен, нет разрешений или чтение упало.
class HistoryBlock(private val c: Context, private val days: Int) {

    suspend fun load(): List<HealthRepo.DayMetric>? {
        val cl = HealthRepo.client(c) ?: return null
        val granted = runCatching { cl.permissionController.getGrantedPermissions() }
            .getOrDefault(emptySet())
        // Every permission in HealthRepo.PERMS must be present; a failed permission query gives an
        // empty set, so it also returns null.
        if (!granted.containsAll(HealthRepo.PERMS)) return null

        val loadByDate = HashMap<LocalDate, Double>()
        val sleepByDate = HashMap<LocalDate, Double>()
        val rhrByDate = HashMap<LocalDate, Long>()
        val hrvAcc = HashMap<LocalDate, ArrayList<Double>>()

        return try {
            val zone = ZoneId.systemDefault()
            val now = Instant.now()
            // The read window is a rolling span of `days` times 24 hours ending now. Records from
            // before the first output date can be read but are never emitted.
            val range = TimeRangeFilter.between(now.minus(Duration.ofDays(days.toLong())), now)

            cl.readRecords(ReadRecordsRequest(ExerciseSessionRecord::class, range)).records
                .forEach { s ->
                    val min = maxOf(Duration.between(s.startTime, s.endTime).toMinutes(), 0)
                    val d = s.startTime.atZone(zone).toLocalDate()
                    loadByDate[d] = loadByDate.getOrDefault(d, 0.0) + min * HealthRepo.sportWeight(s.exerciseType)
                }
            cl.readRecords(ReadRecordsRequest(SleepSessionRecord::class, range)).records
                .forEach { s ->
                    val asleep = if (s.stages.isNotEmpty())
                        // Awake and out-of-bed stages are left out of the sleep total; a session
                        // with no stages counts in full.
                        s.stages.filter { it.stage != SleepSessionRecord.STAGE_TYPE_AWAKE && it.stage != SleepSessionRecord.STAGE_TYPE_OUT_OF_BED }
                            .sumOf { Duration.between(it.startTime, it.endTime).toMinutes() }
                    else Duration.between(s.startTime, s.endTime).toMinutes()
                    // Sleep is dated by its end, so a 23:00 to 07:00 night counts toward the
                    // morning's date.
                    val d = s.endTime.atZone(zone).toLocalDate()
                    // Sessions ending on the same date are not summed; only the longest is kept.
                    // For example, 420 minutes gives 7.0 hours, and a 90-minute nap that day
                    // leaves it at 7.0.
                    sleepByDate[d] = maxOf(sleepByDate.getOrDefault(d, 0.0), asleep / 60.0)
                }
            // When one date has several readings, the last one iterated overwrites the rest.
            cl.readRecords(ReadRecordsRequest(RestingHeartRateRecord::class, range)).records
                .forEach { r -> rhrByDate[r.time.atZone(zone).toLocalDate()] = r.beatsPerMinute }
            // ВСР необязательна: читается только при выданном разрешении, ошибки чтения игнорируются
            if (granted.contains(HealthRepo.HRV_PERM)) {
                // A failed HRV read leaves HRV null for every day instead of failing the whole
                // load.
                runCatching {
                    cl.readRecords(ReadRecordsRequest(HeartRateVariabilityRmssdRecord::class, range)).records
                        .forEach { r -> hrvAcc.getOrPut(r.time.atZone(zone).toLocalDate()) { ArrayList() }
                            .add(r.heartRateVariabilityMillis) }
                }
            }

            // The series ends with today and has exactly `days` entries, oldest first; days=3 on
            // the 10th gives the 8th, 9th and 10th.
            val start = LocalDate.now().minusDays((days - 1).toLong())
            (0 until days).map { i ->
                val d = start.plusDays(i.toLong())
                // HRV for a day is the mean of all its readings.
                HealthRepo.DayMetric(
                    d,
                    loadByDate.getOrDefault(d, 0.0),
                    sleepByDate[d],
                    rhrByDate[d],
                    hrvAcc[d]?.average(),
                )
            }
        } catch (_: Exception) {
            // Any exception from the exercise, sleep or resting reads, or from building the list,
            // turns the whole result into null.
            null
        }
    }
}
