/*
 * Reads the newest VO2max value recorded in Health Connect over the past 180 days. Returns null if
 * HealthRepo yields no client, the VO2max grant is absent, the read throws, or no records exist.
 */
package com.welmetro.app

import android.content.Context
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CoroutineScope

/**
 * Последнее измерение VO2max из Health Connect за 180 дней.
 * Берём самое свежее. Нет прав/данных — null.
 */
internal suspend fun CoroutineScope.fetchLatestVo2(c: Context): Double? {
    val client = HealthRepo.client(c) ?: return null
    // A failing permission query counts as no grants, which leads to the null return below.
    val perms = runCatching {
        client.permissionController.getGrantedPermissions()
    }.getOrDefault(emptySet())
    if (HealthRepo.VO2MAX_PERM !in perms) return null
    return runCatching {
        val resp = client.readRecords(
            ReadRecordsRequest(
                Vo2MaxRecord::class,
                TimeRangeFilter.between(Instant.now().minus(Duration.ofDays(180)), Instant.now())
            )
        )
        // Takes the record with the latest time, not the last one in list order.
        resp.records.maxByOrNull { it.time }?.vo2MillilitersPerMinuteKilogram
    }.getOrNull()
}
