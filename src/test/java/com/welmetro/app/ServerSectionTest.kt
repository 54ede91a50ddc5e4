/*
 * Tests the Профиль → Сервер section by driving the Compose UI against a CloudServer that serves a
 * fresh copy of stubs/server for each test. Every test first calls openSection, which types the
 * server URL into the first editable field. It then calls press, which clicks a button and keeps
 * running the main looper until a condition holds. The tests cover three flows: sync stores the
 * server's keys and replaces the catalog, the update check compares the server's package with the
 * installed version, and sending a snapshot and then receiving it restores per-profile data into
 * an app whose preferences were wiped.
 */
package com.welmetro.app

import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.welmetro.stubs.CloudServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Профиль → Сервер against the stand-in server, started on a copy of stubs/server. */
@RunWith(RobolectricTestRunner::class)
class ServerSectionTest {
    /**
     * Launches MainActivity before each test; ctx reads the live activity from this rule, so it is
     * only valid inside a test.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var data: File
    private lateinit var server: CloudServer
    private val ctx get() = rule.activity

    @Before fun start() {
        // The server works on a temporary copy, so tests can rewrite supplements.json and app.apk
        // without touching the checked-in folder.
        data = tmp.newFolder().also { File("stubs/server").copyRecursively(it) }
        // The second argument is the package the server offers as an update;
        // checkShowsNewerVersionAndRefusesOlder overwrites it before checking.
        server = CloudServer(data, File(data, "app.apk"))
    }

    @After fun stop() = server.close()

    private fun openSection() {
        rule.onNodeWithText("Профиль").performClick()
        rule.onNodeWithText("Сервер").performScrollTo().performClick()
        // Editable fields are addressed by position: index 0 is the server URL, and signIn uses 1
        // and 2 for login and password.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(server.url)
    }

    private fun press(button: String, done: () -> Boolean) {
        rule.onNodeWithText(button).performScrollTo().performClick()
        // The main looper runs what the section hands back to the main thread.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done() }
    }

    /**
     * Returns a lambda rather than a Boolean, so press re-evaluates it on every poll instead of
     * checking once before the click.
     */
    private fun shown(text: String) = { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun syncStoresServerKeysAndReplacesCatalogWithNewerFile() {
        openSection()
        // A nonzero lastSync is the signal that the sync has finished.
        press("Синхронизировать") { ServerStore.lastSync(ctx) > 0 }
        assertEquals("stand-in-yandex-key", SettingsStore.yandexKey(ctx))
        assertEquals(listOf("Креатин моногидрат", "Кофеин"), SuppRepo.supplements(ctx).map { it.name })
        File(data, "supplements.json").writeText("""{"supplements": [{"id": "taurine", "name": "Таурин 1000"}]}""")
        // Resetting lastSync to 0 makes the next press wait for a new sync; without it, the old
        // timestamp would satisfy the condition at once.
        ServerStore.setLastSync(ctx, 0)
        press("Синхронизировать") { ServerStore.lastSync(ctx) > 0 }
        rule.onNodeWithText("Добавки").performClick()
        // performScrollToNode fails when no node matches, so this line is the assertion that the
        // newer catalog file replaced the old one.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Таурин 1000"))
    }

    @Test fun checkShowsNewerVersionAndRefusesOlder() {
        val src = tmp.newFolder()
        File(src, "AndroidManifest.xml").writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android"
            package="com.welmetro.app" android:versionCode="2" android:versionName="2.0"/>""")
        // aapt packages only this manifest against the framework resources into app.apk, and -f
        // overwrites the copied file, so the server now offers versionName 2.0.
        ProcessBuilder("aapt", "package", "-f", "-M", "$src/AndroidManifest.xml", "-F", "$data/app.apk",
            "-I", "/usr/share/android-framework-res/framework-res.apk").inheritIO().start().waitFor()
        openSection()
        press("Проверить обновление", shown("Доступна версия 2.0"))
        // A small unsigned package fails Updater's checks.
        press("Скачать и установить") { ShadowToast.getTextOfLatestToast() == "Не удалось скачать обновление" }
        // Raising the installed versionCode to 3 makes the server's versionCode 2 older, so the
        // same check must now refuse it.
        shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName).longVersionCode = 3
        press("Проверить обновление", shown("Новее установленной версии нет"))
    }

    @Test fun snapshotSentFromOneProfileSetRestoresItIntoClearedApp() {
        // Each setCity after a save is expected to land in the profile just saved, so profile a
        // and profile b get different cities.
        ProfileStore.save(ctx, Profile("a", "Аня", "ж", 30, 165, 55, "1-3", "", "home"))
        SettingsStore.setCity(ctx, "Казань")
        ProfileStore.save(ctx, Profile("b", "Борис", "м", 40, 180, 85, "<1", "", "home"))
        SettingsStore.setCity(ctx, "Омск")
        fun signIn() {
            rule.onAllNodes(hasSetTextAction())[1].performTextInput("user")
            rule.onAllNodes(hasSetTextAction())[2].performTextInput("secret")
            press("Войти", shown("Вход: user"))
        }
        openSection()
        signIn()
        press("Отправить", shown("Данные отправлены"))
        // Clears every preference file that SyncData.gather exports, plus the auth and server
        // files, so the app looks freshly installed; commit writes synchronously before the
        // recreate.
        for (name in SyncData.gather(ctx).getJSONObject("prefs").keys().asSequence() + "usn_auth" + "usn_server")
            ctx.getSharedPreferences(name, 0).edit().clear().commit()
        // After the recreate, field 0 is typed into directly, so the test relies on the rebuilt
        // activity still showing the server section.
        rule.activityRule.scenario.recreate()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(server.url)
        signIn()
        press("Получить", shown("Данные получены"))
        // The default profile stays first and the received profiles follow in saved order.
        assertEquals(listOf("Профиль", "Аня", "Борис"), ProfileStore.all(ctx).map { it.name })
        assertEquals("Омск", SettingsStore.city(ctx))
        // Switching profiles must bring back that profile's own restored city, which shows
        // settings travel per profile.
        ProfileStore.setActive(ctx, "a")
        assertEquals("Казань", SettingsStore.city(ctx))
    }
}
