/*
 * Drives each section of the Профиль tab through MainActivity's Compose UI, then checks both the
 * store that section writes and what Program derives from it. This covers the path from screen to
 * store to plan. tap scrolls the single scrollable container to a text before clicking, because
 * sections lie below the fold; open picks the tab and then a section. Tests start from the default
 * profile with id me, and each assertion reads the store directly after the UI action.
 */
package com.welmetro.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.time.DayOfWeek
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each Profile section as a person uses it: what the store then holds and what Program computes from it. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val c get() = rule.activity

    private fun tap(text: String) {
        // hasText matches whole text here, and onNode expects exactly one scrollable container.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        rule.onNodeWithText(text).performClick()
    }

    private fun open(section: String) {
        rule.onNodeWithText("Профиль").performClick()
        tap(section)
    }

    @Test fun profilesRowCreatesAndSwitchesWithTheirOwnDuty() {
        val today = LocalDate.now()
        // The rename and the duty both belong to the default profile, so the duty is Аня's.
        ProfileStore.save(c, ProfileStore.active(c).copy(name = "Аня"))
        DutyStore.add(c, today)
        rule.onNodeWithText("Профиль").performClick()
        // новый adds a profile named Друг and makes it active.
        rule.onNodeWithText("новый").performClick()
        assertEquals(listOf("Аня", "Друг"), ProfileStore.all(c).map { it.name })
        rule.onAllNodesWithText("Друг").assertCountEquals(2)   // the row and the header
        // Duty is stored per profile, so the new active profile sees no duty today.
        assertNotEquals("Наряд (24 ч)", Program.focusFor(c, today).first)   // the new profile has no duty
        rule.onNodeWithText("Аня").performClick()
        assertEquals("Аня", ProfileStore.active(c).name)
        rule.onAllNodesWithText("Аня").assertCountEquals(2)
        assertEquals("Наряд (24 ч)", Program.focusFor(c, today).first)
    }

    @Test fun aboutSavesTheProfileAndDeletesIt() {
        open("О себе")
        rule.onNodeWithText("новый").performClick()
        // The new profile's fields are found by their current values: the name Друг and the
        // default weight 75.
        rule.onNode(hasSetTextAction() and hasText("Друг")).performTextReplacement("Иван")
        rule.onNodeWithText("Женский").performClick()
        rule.onNode(hasSetTextAction() and hasText("75")).performTextReplacement("60")
        tap("Сохранить профиль")
        val p = ProfileStore.active(c)
        assertEquals(listOf("Иван", "ж", 60), listOf(p.name, p.sex, p.weightKg))
        // With no bench reps, the last test target is a max-reps set at the profile's own weight.
        assertEquals("макс (60 кг)", Program.testTargets(c).last().value)
        rule.onNodeWithText("Удалить").performClick()
        // Deleting the active profile leaves only me, and the active id falls back to it.
        assertEquals(listOf("me"), ProfileStore.all(c).map { it.id })
        assertEquals("me", ProfileStore.activeId(c))
    }

    @Test fun scheduleDaysAndTimesReachThePlan() {
        val monday = LocalDate.now().with(DayOfWeek.MONDAY)
        open("Расписание")
        // Both the gym-day row and the off-day row have a Пн chip, and index 0 is the gym row;
        // Monday joins the default days 2 and 4.
        rule.onAllNodesWithText("Пн")[0].performScrollTo().performClick()   // the gym days come first
        rule.onNodeWithText("09:00").performClick()
        // The time picker opens on the current start of 09:00; choosing the 10-hour mark and
        // confirming stores 600 minutes.
        rule.onNodeWithContentDescription("10 hours").performClick()
        rule.onNodeWithText("Готово").performClick()
        assertEquals(setOf(1, 2, 4), SettingsStore.gymDays(c))
        assertEquals(10 * 60, SettingsStore.workStart(c))
        // With work starting at 10:00, Monday's new gym session is placed at 11:30–13:00.
        assertEquals("Зал 11:30–13:00", Program.weekSessions(c)[0].pmWhen)
        assertTrue(Program.planFor(c, monday).any { "на работу к 10:00" in it.detail })
    }

    @Test fun dutyCalendarSwitchesThePlanBranch() {
        val today = LocalDate.now()
        open("Наряды")
        // Tapping today's number toggles a duty, and DutyStore keeps it as an ISO date string.
        rule.onNodeWithText(today.dayOfMonth.toString()).performScrollTo().performClick()
        assertEquals(setOf(today.toString()), DutyStore.all(c))
        assertTrue(Program.planFor(c, today).any { it.title == "Подъём перед нарядом" })
        // The day after a duty starts with the shift change at 10:45.
        assertTrue(Program.planFor(c, today.plusDays(1)).any { it.title == "Сменился с наряда (10:45)" })
        // A second tap on the same day removes the duty again.
        rule.onNodeWithText(today.dayOfMonth.toString()).performClick()
        assertTrue(DutyStore.all(c).isEmpty())
        assertTrue(Program.planFor(c, today).none { it.title == "Подъём перед нарядом" })
    }

    @Test fun equipmentGymChipTakesTheGymOutOfTheWeek() {
        open("Снаряжение")
        // By default Tuesday, index 1, is a gym day.
        assertEquals("Зал 11:30–13:00", Program.weekSessions(c)[1].pmWhen)
        // A substring match, because the chip text carries more than this label.
        rule.onNodeWithText("Зал (штанга)", substring = true).performClick()
        assertFalse(SettingsStore.hasGym(c))
        // Without a gym Tuesday is the second free day: long run and bar work.
        assertEquals("Турник/площадка", Program.weekSessions(c)[1].pmWhen)
    }

    @Test fun benchRepsGiveTheEstimateAndGoal() {
        open("Жим")
        // The Жим section has a single text field, for the maximum reps.
        rule.onNode(hasSetTextAction()).performTextInput("10")
        assertEquals(10, SettingsStore.benchReps(c))
        assertEquals(100, Program.benchERM(c))
        rule.onNodeWithText("Оценка 1ПМ ≈ 100 кг · прогноз 10 повт. на своём весе · цель к сдаче 16–19 повт.").assertExists()
        // The goal range is now shown at the default weight of 75 kg.
        assertEquals("16–19 (75 кг)", Program.testTargets(c).last().value)
    }

    @Test fun weatherCityAndLocalKeys() {
        open("Погода")
        // Picking a preset city stores it at once.
        rule.onNodeWithText("Новосибирск").performScrollTo().performClick()
        assertEquals("Новосибирск", SettingsStore.city(c))
        rule.onNode(hasSetTextAction() and hasText("Новосибирск")).performTextReplacement("Тверь")
        assertEquals("Тверь", SettingsStore.city(c))
        // Fields 1 and 2 hold the local keys, with field 0 being the city. The surrounding spaces
        // of the first key are trimmed when stored.
        rule.onAllNodes(hasSetTextAction())[1].performTextInput(" ya-key ")
        rule.onAllNodes(hasSetTextAction())[2].performTextInput("gm-token")
        // No server keys: the weather sources read the local ones.
        assertEquals("ya-key", SettingsStore.yandexKey(c))
        assertEquals("gm-token", SettingsStore.gismeteoToken(c))
    }

    @Test fun paletteIsSavedAppliedAndRestoredAtStart() {
        val emerald = Color(0xFF2BD4A0)
        open("Оформление")
        rule.onNodeWithText("Изумруд").performScrollTo().performClick()
        assertEquals("emerald", ThemeStore.load(c))
        // Choosing the palette also changes the global Green at once.
        assertEquals(emerald, Green)
        // Resetting to ultra acts as a fresh process, so after recreate the saved palette must be
        // loaded from ThemeStore again.
        applyPalette("ultra")   // a new process starts with the default colours
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
        assertEquals(emerald, Green)
    }
}
