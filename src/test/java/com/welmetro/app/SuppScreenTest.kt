/*
 * Tests the Добавки tab end to end. The first test adds the first catalog entry through the UI and
 * checks both the schedule card and the event list Program.planFor builds for today. The second
 * test seeds StackStore directly, picks the powder form, enters a stock amount, and reads the
 * days-left and reorder text the tab derives from it.
 */
package com.welmetro.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Добавки tab: adding to the mix and entering stock. Creatine is taken at breakfast on every kind of day. */
@RunWith(RobolectricTestRunner::class)
class SuppScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun addingShowsScheduleAndReachesTodaysPlan() {
        rule.onNodeWithText("Добавки").performClick()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Каталог"))
        // The catalog opens with creatine monohydrate.
        rule.onAllNodesWithText("В микс").onFirst().performClick()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("07:30 · Добавки с завтраком"))
        rule.onNodeWithText("5 г (с углеводами)").assertExists()
        // Reading planFor from the activity checks that the click reached the stores the day plan
        // reads, not only the screen.
        val plan = Program.planFor(rule.activity, LocalDate.now())
        assertTrue(plan.any { it.type == EventType.SUPPLEMENT && "Креатин моногидрат — 5 г" in it.detail })
    }

    @Test fun enteringStockShowsDaysLeftAndReorderDate() {
        // Seeding the stack directly puts creatine's stock card on the tab without going through
        // the catalog.
        StackStore.save(rule.activity, setOf("creatine-monohydrate"))
        rule.onNodeWithText("Добавки").performClick()
        rule.onNodeWithText("Порошок").performClick()
        // onNode requires exactly one match, so the stock amount must be the only editable field
        // shown.
        rule.onNode(hasSetTextAction()).performTextInput("150")
        rule.onNodeWithText("Записать").performClick()
        // 150 g at 5 g a day: 30 days, reorder 3 days before running out.
        val reorder = LocalDate.now().plusDays(27).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        rule.onNodeWithText("Хватит на 30 дн. · заказать до $reorder", substring = true).assertExists()
    }
}
