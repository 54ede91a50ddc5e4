/*
 * Drives the app's Неделя tab under Robolectric. Each test first writes data through DutyStore or
 * ProfileStore, then calls PlanBus.bump(), and only then looks for the expected rows, so every
 * check reads what was just saved.
 */
package com.welmetro.app

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import java.time.DayOfWeek
import java.time.LocalDate
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Неделя tab as the app shows it; dates are taken within the current week, which the grid always shows. */
@RunWith(RobolectricTestRunner::class)
class WeekScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The week's rows may lie below the screen, so each check scrolls the single node that has a
     * scroll-to action until a node matching m comes into view. performScrollToNode fails the test
     * when no node matches, which makes every find call an assertion.
     */
    private fun find(m: SemanticsMatcher) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(m)

    @Test fun weekGridMarksDutyAndGymDays() {
        DutyStore.add(rule.activity, LocalDate.now().with(DayOfWeek.WEDNESDAY))
        PlanBus.bump()
        rule.onNodeWithText("Неделя").performClick()
        // Both matchers must hold on one node, so the day's name and its label have to sit in the
        // same row.
        find(hasText("Среда") and hasText("Наряд 24 ч", substring = true))
        find(hasText("Четверг") and hasText("После наряда"))
        // Gym by default on Tuesday and Thursday; Thursday gives way to the day after duty.
        find(hasText("Вторник") and hasText("Зал 11:30–13:00 · сила: жим + верх (зал)"))
    }

    @Test fun cooperNormFollowsProfileSexAndAge() {
        val c = rule.activity
        ProfileStore.save(c, ProfileStore.active(c).copy(sex = "ж", age = 35))
        PlanBus.bump()
        rule.onNodeWithText("Неделя").performClick()
        find(hasText("Твой норматив (ж, 30–39)"))
        find(hasText("Отлично: 2500+ м", substring = true))
        // The tab is still open, so no second click is needed; the bump alone has to bring the 65+
        // norm onto the screen.
        ProfileStore.save(c, ProfileStore.active(c).copy(sex = "м", age = 70))
        PlanBus.bump()
        find(hasText("Твой норматив (м, 65+)"))
        find(hasText("Отлично: 2200+ м", substring = true))
    }
}
