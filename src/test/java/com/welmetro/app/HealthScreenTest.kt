/*
 * Seeds synthetic Health Connect records and drives the Аналитика and Сегодня screens of
 * MainActivity under Robolectric, with the HealthConnectService and HealthConnectStore shadows
 * serving the platform client. seedHealth builds one record list and inserts it through
 * HealthConnectClient. Each test grants HealthRepo.REQUEST_PERMS before loading, except one that
 * grants through the on-screen request. The expected readiness score and suggestion level come
 * from calling Analytics and HealthRepo directly on the same data, so the screen is checked
 * against the app's own logic. waitFor and scrollTo poll and scroll the Compose tree because the
 * data arrives asynchronously.
 */
package com.welmetro.app

import android.content.Context
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.percent
import com.welmetro.stubs.HealthConnectService
import com.welmetro.stubs.HealthConnectStore
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Puts records into the Health Connect stand-in: [days] days of sessions, sleep with stages, resting HR and HRV,
 *  plus today's steps, SpO2, calories, distance and respiratory rate and a VO2max. */
fun seedHealth(c: Context, days: Int = 90, extra: List<Record> = emptyList()) = runBlocking {
    val now = Instant.now()
    // t0 is the later of half an hour ago and local midnight, so today's records start inside
    // today even just after midnight, and t0 never lies after now.
    val t0 = maxOf(now.minusSeconds(1800), LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant())
    val m = Metadata.manualEntry()
    val recs = ArrayList<Record>(extra)
    // i counts back from today (i = 0), one synthetic day per step.
    for (i in 0 until days) {
        val t = t0.minus(Duration.ofDays(i.toLong()))
        // Run length cycles through 40, 50, 60 and 70 minutes; for example i = 5 gives 5 % 4 = 1,
        // so 50 minutes.
        val min = 40L + i % 4 * 10
        // Days with i % 7 == 6 (i = 6, 13, 20, …) get no run, giving one rest day in seven.
        if (i % 7 != 6) recs += ExerciseSessionRecord(t.minusSeconds(min * 60), null, t, null, m, ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, exerciseRoute = null)
        // Sleep ends one minute before t and lasts eight hours.
        val wake = t.minusSeconds(60); val bed = wake.minus(Duration.ofHours(8))
        // The stages tile the night: three hours deep, light sleep until an awake tail of 30, 60
        // or 90 minutes chosen by i % 3. For example, i = 2 gives 90 awake minutes and 3.5 light
        // hours.
        recs += SleepSessionRecord(bed, null, wake, null, m, stages = listOf(
            SleepSessionRecord.Stage(bed, bed.plus(Duration.ofHours(3)), SleepSessionRecord.STAGE_TYPE_DEEP),
            SleepSessionRecord.Stage(bed.plus(Duration.ofHours(3)), wake.minus(Duration.ofMinutes(30L + i % 3 * 30)), SleepSessionRecord.STAGE_TYPE_LIGHT),
            SleepSessionRecord.Stage(wake.minus(Duration.ofMinutes(30L + i % 3 * 30)), wake, SleepSessionRecord.STAGE_TYPE_AWAKE)))
        // Resting HR cycles 52–55 bpm and HRV cycles 55, 58, 61, 64, 67 ms, so the analytics see
        // some day-to-day variation.
        recs += RestingHeartRateRecord(t, null, 52L + i % 4, m)
        recs += HeartRateVariabilityRmssdRecord(t, null, 55.0 + i % 5 * 3, m)
    }
    // This 4200 is what todayShowsTheSuggestion later finds as "шаги 4200".
    recs += StepsRecord(t0, null, now, null, 4200, m)
    recs += OxygenSaturationRecord(t0, null, 97.percent, m)
    recs += ActiveCaloriesBurnedRecord(t0, null, now, null, Energy.kilocalories(350.0), m)
    recs += DistanceRecord(t0, null, now, null, Length.meters(5200.0), m)
    recs += RespiratoryRateRecord(t0, null, 14.0, m)
    // The VO2max value of 48 is dated three days back and is what the analytics test expects on
    // the VO₂max card.
    recs += Vo2MaxRecord(t0.minus(Duration.ofDays(3)), null, m, 48.0, Vo2MaxRecord.MEASUREMENT_METHOD_COOPER_TEST)
    // All records, including the caller's extra ones, are inserted in a single call.
    HealthConnectClient.getOrCreate(c).insertRecords(recs)
}

/** The Аналитика tab and the Сегодня suggestion on the Health Connect stand-in's records. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HealthConnectService::class, HealthConnectStore::class])
class HealthScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so it always returns the rule's current activity.
     */
    private val c get() = rule.activity

    /**
     * Waits up to 30 s until at least one node contains the text as a substring, because the
     * screens fill in after asynchronous loads.
     */
    private fun waitFor(text: String) = rule.waitUntil(30_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * onNode expects exactly one scrollable container on screen; the scroll brings a card into the
     * tree before it is checked.
     */
    private fun scrollTo(text: String) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))

    @Test fun analyticsShowsTheCardsFromNinetyDays() {
        HealthConnectStore.grant(c, HealthRepo.REQUEST_PERMS); seedHealth(c)
        // The score is computed from the same 90-day history the screen reads. The !! fails the
        // test if the history is null.
        val score = runBlocking { Analytics.analyze(HealthRepo.history(c, 90)!!, HealthRepo.latestVo2(c)).readiness }
        rule.onNodeWithText("Аналитика").performClick()
        waitFor("ГОТОВНОСТЬ")
        // This is an exact-text match, so the screen must show the bare score number.
        rule.onNodeWithText("$score").assertExists()
        for (card in listOf("Форма (свежесть)", "Нагрузка", "HRV (восстановление)", "Пульс покоя", "Сон", "Фитнес")) scrollTo(card)
        scrollTo("VO₂max"); rule.onNodeWithText("48").assertExists()
    }

    @Test fun withoutPermissionsNoDataThenTheRequestGrants() {
        // The data exists but no permission is granted, so the screen must show its empty state.
        seedHealth(c)
        rule.onNodeWithText("Аналитика").performClick()
        waitFor("Нет данных Health Connect")
        rule.onNodeWithText("Дать доступ").performClick()
        // The permission answer runs on the UI thread, where the activity's request is pending;
        // granting should lead to the analytics loading.
        rule.runOnUiThread { HealthConnectStore.answerPermissionRequest(c, allow = true) }
        waitFor("ГОТОВНОСТЬ")
    }

    @Test fun todayShowsTheSuggestion() {
        HealthConnectStore.grant(c, HealthRepo.REQUEST_PERMS); seedHealth(c)
        rule.onNodeWithText("Неделя").performClick(); rule.onNodeWithText("Сегодня").performClick()
        // The level comes from HealthRepo.suggestLevel on a fresh snapshot, and the banner title
        // is derived through Program.readinessTitle.
        val level = HealthRepo.suggestLevel(runBlocking { HealthRepo.snapshot(c) }!!)
        waitFor("Health Connect: ${Program.readinessTitle(level)}")
        rule.onNodeWithText("шаги 4200", substring = true).assertExists()
    }
}
