/*
 * Wraps Health Connect for read-only use. availability is checked first, a client is built only
 * when the SDK is available, and granted() confirms the required read set before data is read.
 * snapshot, history and latestVo2 move their reads onto the IO dispatcher and delegate to
 * healthSnapshot, HistoryBlock and fetchLatestVo2. suggestLevel turns a snapshot into a readiness
 * colour. sportWeight and exName map exercise type codes to load weights and display names.
 */
package com.welmetro.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.LocalDate

/** Read-only Health Connect integration; failures yield null / false
 *  instead of throwing. */
object HealthRepo {

    /**
     * Required read set: granted() returns true only when all five of these are held, whatever
     * else was granted.
     */
    val PERMS: Set<String> = setOf(
        HealthPermission.getReadPermission(ExerciseSessionRecord::class),
        HealthPermission.getReadPermission(SleepSessionRecord::class),
        HealthPermission.getReadPermission(RestingHeartRateRecord::class),
        HealthPermission.getReadPermission(HeartRateRecord::class),
        HealthPermission.getReadPermission(StepsRecord::class),
    )

    // Optional read permissions: requested together with PERMS, but
    // granted() only requires PERMS.
    internal val VO2MAX_PERM = HealthPermission.getReadPermission(Vo2MaxRecord::class)
    internal val HRV_PERM = HealthPermission.getReadPermission(HeartRateVariabilityRmssdRecord::class)
    internal val SPO2_PERM = HealthPermission.getReadPermission(OxygenSaturationRecord::class)
    internal val ACAL_PERM = HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class)
    internal val DIST_PERM = HealthPermission.getReadPermission(DistanceRecord::class)
    internal val RESP_PERM = HealthPermission.getReadPermission(RespiratoryRateRecord::class)

    /**
     * Set union of five required and six optional permissions, so each appears once. This is the
     * set to pass to the launcher built from permissionContract().
     */
    val REQUEST_PERMS: Set<String> = PERMS + setOf(
        VO2MAX_PERM, HRV_PERM, SPO2_PERM, ACAL_PERM, DIST_PERM, RESP_PERM,
    )

    /**
     * Any SDK status other than available or unavailable, such as a provider that needs updating,
     * is reported as "UPDATE".
     */
    fun status(c: Context): String = when (HealthConnectClient.getSdkStatus(c)) {
        HealthConnectClient.SDK_AVAILABLE -> "AVAILABLE"
        HealthConnectClient.SDK_UNAVAILABLE -> "UNAVAILABLE"
        else -> "UPDATE"
    }

    fun available(c: Context): Boolean =
        HealthConnectClient.getSdkStatus(c) == HealthConnectClient.SDK_AVAILABLE

    /**
     * Checking availability first avoids calling getOrCreate on a device without the SDK. Any
     * Throwable from it also becomes null, so callers treat null as "Health Connect not usable".
     */
    internal fun client(c: Context): HealthConnectClient? {
        if (!available(c)) return null
        return try {
            HealthConnectClient.getOrCreate(c)
        } catch (t: Throwable) {
            null
        }
    }

    /** Request-permission contract for `rememberLauncherForActivityResult`. */
    fun permissionContract(): ActivityResultContract<Set<String>, Set<String>> =
        PermissionController.createRequestPermissionResultContract()

    suspend fun granted(c: Context): Boolean {
        val cl = client(c) ?: return false
        return try {
            // Extra optional grants don't affect the result. Missing any required one, or an
            // exception from the controller, gives false.
            cl.permissionController.getGrantedPermissions().containsAll(PERMS)
        } catch (t: Throwable) {
            false
        }
    }

    /** Intent that opens the Health Connect onboarding / install page
     *  in the Play Store. */
    fun installIntent(c: Context): Intent =
        Intent(Intent.ACTION_VIEW).apply {
            // Restricts the intent to the Play Store app. The url query parameter is
            // percent-encoded so it stays a single value inside the market URI.
            setPackage("com.android.vending")
            data = Uri.parse(
                "market://details?id=com.google.android.apps.healthdata" +
                    "&url=healthconnect%3A%2F%2Fonboarding",
            )
            // Extra hints for the Play Store page, with the caller identified by this app's
            // package name.
            putExtra("overlay", true)
            putExtra("callerId", c.packageName)
        }

    /** Pull auto-readiness inputs + today summary; null = nothing available. */
    suspend fun snapshot(c: Context): HealthSnapshot? = withContext(Dispatchers.IO) {
        // Runs on Dispatchers.IO so callers can await it from the main thread.
        healthSnapshot(c)
    }

    /** GREEN / YELLOW / RED, from sleep / resting-HR / HRV vs baselines. */
    fun suggestLevel(s: HealthSnapshot): String {
        // Each of three signals adds 0–2 points, and a missing value adds nothing. For example,
        // 6.0 h of sleep gives 1 point, and resting HR 58 against a baseline of 52 (d = 6) gives 1
        // point.
        var pts = 0
        s.sleepH?.let { pts += if (it < 5.5) 2 else if (it < 6.5) 1 else 0 }
        val rhr = s.restingHr
        val rb = s.restingBaseline
        if (rhr != null && rb != null) {
            val d = rhr - rb
            pts += if (d >= 8) 2 else if (d >= 4) 1 else 0
        }
        val hrv = s.hrvMs
        val hb = s.hrvBaseline
        if (hrv != null && hb != null && hb > 0) {
            // The hb > 0 check above keeps this from dividing by zero. For example, 45 / 60 = 0.75
            // is not below 0.75, so it scores 1 point, not 2.
            val r = hrv / hb
            pts += if (r < 0.75) 2 else if (r < 0.88) 1 else 0
        }
        // Points range from 0 to 6. With the example above, sleep 1 + resting HR 1 = 2 gives
        // "YELLOW", and one more HRV point makes it "RED".
        return if (pts >= 3) "RED" else if (pts >= 2) "YELLOW" else "GREEN"
    }

    /** Per-day metrics (load, sleep, resting HR, HRV). */
    data class DayMetric(
        val date: LocalDate,
        val load: Double,
        val sleepH: Double?,
        val rhr: Long?,
        val hrv: Double?,
    )

    /**
     * Each call builds a fresh HistoryBlock for the given span of days, 90 by default, and loads
     * it on the IO dispatcher.
     */
    suspend fun history(c: Context, days: Int = 90): List<DayMetric>? =
        withContext(Dispatchers.IO) { HistoryBlock(c, days).load() }

    /** Most recent measured VO2max (ml/min/kg), or null. */
    suspend fun latestVo2(c: Context): Double? =
        withContext(Dispatchers.IO) { fetchLatestVo2(c) }

    /** TRIMP/h weight per Health Connect exercise type (approximation). */
    internal fun sportWeight(type: Int): Double = when (type) {
        // Both running types weigh 1.0. HIIT is highest at 1.2 and yoga lowest at 0.3. Any type
        // not listed, including the other-workout type, falls back to 0.7.
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING,
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL -> 1.0
        ExerciseSessionRecord.EXERCISE_TYPE_BIKING -> 0.8
        ExerciseSessionRecord.EXERCISE_TYPE_WEIGHTLIFTING,
        ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING,
        ExerciseSessionRecord.EXERCISE_TYPE_CALISTHENICS -> 0.8
        ExerciseSessionRecord.EXERCISE_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING -> 1.2
        ExerciseSessionRecord.EXERCISE_TYPE_MARTIAL_ARTS -> 1.1
        ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL -> 0.9
        ExerciseSessionRecord.EXERCISE_TYPE_YOGA -> 0.3
        ExerciseSessionRecord.EXERCISE_TYPE_WALKING -> 0.4
        else -> 0.7
    }

    internal fun exName(type: Int, title: String?): String {
        // A non-blank user title always wins. Otherwise the type's name from EX_NAMES is used, and
        // an unmapped type gets the generic workout label.
        if (!title.isNullOrBlank()) return title
        return EX_NAMES[type] ?: "Тренировка"
    }

    /**
     * Weightlifting and strength training share one label, so they show the same name.
     */
    private val EX_NAMES = mapOf(
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING to "Бег",
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL to "Бег (дорожка)",
        ExerciseSessionRecord.EXERCISE_TYPE_WALKING to "Ходьба",
        ExerciseSessionRecord.EXERCISE_TYPE_BIKING to "Велосипед",
        ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL to "Бассейн",
        ExerciseSessionRecord.EXERCISE_TYPE_WEIGHTLIFTING to "Силовая",
        ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING to "Силовая",
        ExerciseSessionRecord.EXERCISE_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING to "Интервалы/HIIT",
        ExerciseSessionRecord.EXERCISE_TYPE_CALISTHENICS to "Калистеника",
        ExerciseSessionRecord.EXERCISE_TYPE_MARTIAL_ARTS to "Единоборства",
        ExerciseSessionRecord.EXERCISE_TYPE_YOGA to "Йога/растяжка",
        ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT to "Тренировка",
    )
}
