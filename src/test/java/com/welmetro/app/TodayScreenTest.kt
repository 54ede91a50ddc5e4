/*
 * Tests the Сегодня tab against the stores. change writes store values on the UI thread and bumps
 * PlanBus so the tab rebuilds its plan. restOn rewrites the off days so a chosen weekday is the
 * only rest day. The tests scroll to headings that only a given day kind produces, check that a
 * done mark survives recreating the activity, and check that three poor readiness answers turn
 * today into a red rest day.
 */
package com.welmetro.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Сегодня tab (the start tab) against the stores: day kinds, done marks, the readiness check. */
@RunWith(RobolectricTestRunner::class)
class TodayScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val today = LocalDate.now()
    private val c get() = rule.activity

    /**
     * The PlanBus bump follows every write, so the screen picks up the new store values.
     */
    private fun change(block: () -> Unit) = rule.runOnUiThread { block(); PlanBus.bump() }
    // Makes day d the only day off, so it is the plan's rest day.
    private fun restOn(d: Int) = SettingsStore.offDays(c).let { cur -> (cur - d) + (setOf(d) - cur) }
        .forEach { SettingsStore.toggleDay(c, "offDays", it) }
    private fun scrollTo(text: String) =
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))

    @Test fun planFollowsTheKindOfDay() {
        val dow = today.dayOfWeek.value
        // dow % 7 + 1 is tomorrow's ISO weekday (Sunday 7 wraps to 1), so today becomes a workday;
        // the next call makes today the rest day.
        change { restOn(dow % 7 + 1) }; scrollTo("Утро · ")
        change { restOn(dow) }; scrollTo("Выходной — отдых + мобильность")
        // Duty yesterday gives the post-duty plan; adding duty today then overrides it with the
        // going-on-duty plan.
        change { DutyStore.add(c, today.minusDays(1)) }; scrollTo("Сменился с наряда (10:45)")
        change { DutyStore.add(c, today) }; scrollTo("Заступаешь в наряд (8:30)")
    }

    @Test fun doneMarkSurvivesRestart() {
        val first = Program.planFor(c, today).first()
        // The event's id is its test tag; the click toggles the mark, and assertIsOn checks the
        // toggle state.
        scrollTo(first.title); rule.onNodeWithTag(first.id).performClick().assertIsOn()
        // Recreating the activity rebuilds the UI, so the mark must come back from storage.
        rule.activityRule.scenario.recreate()
        scrollTo(first.title); rule.onNodeWithTag(first.id).assertIsOn()
    }

    @Test fun redCheckTurnsTodayIntoRest() {
        // Today is made a workday first, so there is a training plan for the red level to replace.
        change { restOn(today.dayOfWeek.value % 7 + 1) }
        val bad = rule.onAllNodesWithText("плохо")
        for (i in 0 until 3) bad[i].performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText("Отметить готовность").performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText(Program.readinessTitle("RED")).assertExists()
        scrollTo("Красный день — отдых + лёгкая мобильность")
        // The red level is also stored for today's date.
        assertEquals("RED", ReadinessStore.level(c, today))
    }
}
