/*
 * Smoke-tests MainActivity under Robolectric with native graphics. Every tab is opened, checked by
 * a marker text only that tab shows, and rendered to a PNG. Then the Профиль server flow runs
 * against a local CloudServer. Two further tests check that choosing a diet style writes it to the
 * active profile, and that Аналитика without Health Connect shows its empty state rather than a
 * loading text.
 */
package com.welmetro.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.welmetro.stubs.CloudServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Starts the app through its manifest, opens each tab and saves its picture under target/screens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun showsEveryTab() {
        File("target/screens").mkdirs()
        // Each pair is a tab label and a text that only that tab shows once it is open.
        for ((tab, shown) in listOf("Сегодня" to "План на день", "Неделя" to "Эта неделя", "Питание" to "Меню дня", "Добавки" to "Мой микс",
                "Аналитика" to "Данные Health Connect за 90 дней", "Профиль" to "Профили")) {
            rule.onNodeWithText(tab).performClick()
            // Waiting for idle lets the new tab finish composing before the assertion and the
            // screenshot.
            rule.waitForIdle()
            rule.onNodeWithText(shown).assertExists()
            shot(tab)
        }
        // Профиль → Сервер against the stand-in server (stubs/), offering the app's own package as the update.
        CloudServer(File("stubs/server"), File("target/resources.ap_")).use { server ->
            rule.onNodeWithText("Сервер").performScrollTo().performClick()
            // The first text field on the server screen is taken to be the address field.
            rule.onAllNodes(hasSetTextAction())[0].performTextInput(server.url)
            rule.onNodeWithText("Синхронизировать").performClick()
            rule.onNodeWithText("Проверить обновление").performClick()
            // Both texts must appear within 10 s: the sync result and the no-newer-version answer,
            // which is expected because the offered package is the installed one.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Синхронизировано", substring = true).fetchSemanticsNodes().isNotEmpty() &&
                rule.onAllNodesWithText("Новее установленной версии нет").fetchSemanticsNodes().isNotEmpty() }
            shot("Сервер")
        }
    }

    /**
     * Draws the whole decor view at its laid-out size into an ARGB bitmap and writes it as
     * target/screens/<name>.png.
     */
    private fun shot(name: String) {
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // PNG is lossless, so Android ignores the quality argument of 100.
        File("target/screens", "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun dietStyleIsSavedToTheProfileAndTheMenuFollows() {
        rule.onNodeWithText("Питание").performClick()
        rule.onNodeWithText("Бюджетное").performClick()
        // The style is saved at once under the key budget, without any separate save step.
        assertEquals("budget", ProfileStore.active(rule.activity).dietStyle)
        // Scrolling to a budget breakfast line checks that the menu followed the new style.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Овсянка на воде + 3 яйца + банан."))
    }

    @Test fun analyticsWithoutHealthConnectSaysSo() {
        rule.onNodeWithText("Аналитика").performClick()
        rule.onNodeWithText("Нет данных Health Connect").assertExists()
        // The loading text must be gone, so the empty state is final and not a pending load.
        rule.onNodeWithText("Analyzing…").assertDoesNotExist()
    }
}
