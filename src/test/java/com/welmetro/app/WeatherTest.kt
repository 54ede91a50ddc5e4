/*
 * Runs WeatherRepo and WeatherCache against a forecast that the Forecast rule writes to a
 * temporary file. The rule points the weather.forecast system property at that file for the length
 * of each test. WeatherRepo.week tries Yandex, then Gismeteo, then OpenWeather, and falls back to
 * the cached week with a reason in lastError when every service fails. runNote turns a day into
 * run advice, and the cache stays fresh for one city for 12 hours. TodayWeatherTest checks that
 * the Сегодня card shows the same results.
 */
package com.welmetro.app

import android.content.Context
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.LocalDate
import java.time.OffsetDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The forecast that the weather stand-in (stubs/WeatherStub.kt) serves while a test runs: Moscow at
 * RuCities' point, now −3°, today −4.5…−0.5° with snow, tomorrow 18…26° with rain; "today" in this
 * machine's time zone, as the app reckons it.
 */
class Forecast : TestWatcher() {
    /**
     * Keeps the property value from before the test, so finished can put it back.
     */
    private val run = System.getProperty("weather.forecast")
    /**
     * The file is created when the rule is constructed; its contents are written fresh in starting
     * for every test.
     */
    val file: File = File.createTempFile("forecast", ".json")
    val today: LocalDate = LocalDate.now()
    override fun starting(d: Description) {
        file.writeText("""{"keys": {"yandex": "ya", "gismeteo": "gm", "openweather": "YOUR_OWM_API_KEY"},
            "cities": [{"name": "Москва", "lat": 55.7558, "lon": 37.6173, "tz": ${OffsetDateTime.now().offset.totalSeconds},
            "now": -3, "days": [{"min": -4.5, "max": -0.5, "sky": "snow"}, {"min": 18, "max": 26, "sky": "rain"}]}]}""")
        System.setProperty("weather.forecast", file.path)
    }
    /**
     * Restores the property and deletes the file.
     */
    override fun finished(d: Description) { System.setProperty("weather.forecast", run); file.delete() }
}

/** WeatherRepo's chain against the weather stand-in. */
@RunWith(RobolectricTestRunner::class)
class WeatherTest {
    @get:Rule val forecast = Forecast()
    private val c: Context = ApplicationProvider.getApplicationContext()
    private val today = forecast.today
    /**
     * The expected rounding takes −4.5 to −4 and −0.5 to 0, so halves round up.
     */
    private val snowy = WeatherDay(today, -4, 0, Wx.SNOW, "Снег")

    /**
     * runBlocking waits for the suspend call, so each test reads the finished result.
     */
    private fun week(city: String = "Москва") = runBlocking { WeatherRepo.week(c, city) }

    @Test fun yandexAnswersFirst() {
        // These keys match the forecast file's "keys", so the first service in the chain accepts
        // them.
        SettingsStore.setYandexKey(c, "ya"); SettingsStore.setGismeteoToken(c, "gm")
        val w = week()!!
        assertEquals(listOf("Москва", "Яндекс", -3), listOf(w.city, w.source, w.nowTemp))
        assertEquals(listOf(snowy, WeatherDay(today.plusDays(1), 18, 26, Wx.RAIN, "Дождь")), w.days)
        assertEquals(WeatherRepo.runNote(snowy), w.advice)
        // The cache is keyed by the lowercased city name.
        assertTrue(WeatherCache.fresh(c, "москва"))
        assertNull(WeatherRepo.lastError)
    }

    @Test fun whenYandexRefusesTheKeyGismeteoAnswers() {
        // A key not in the file makes Yandex fail, so Gismeteo answers; it gives no current
        // temperature, hence null.
        SettingsStore.setYandexKey(c, "revoked"); SettingsStore.setGismeteoToken(c, "gm")
        val w = week()!!
        assertEquals(listOf("Gismeteo", null, snowy), listOf(w.source, w.nowTemp, w.days[0]))
    }

    @Test fun withoutKeysOpenWeatherAnswers() {
        // With no keys set, only OpenWeather is tried; the typed name has extra spaces and a
        // lowercase first letter.
        val w = week(" москва ")!!
        // The name is the geocoder's; "now" is the first 3-hour slot, today's low.
        assertEquals(listOf("Москва", "OpenWeather", -4, snowy), listOf(w.city, w.source, w.nowTemp, w.days[0]))
        assertEquals(WeatherDay(today.plusDays(1), 18, 26, Wx.RAIN, "Дождь"), w.days[1])
        assertNull(WeatherRepo.lastError)
    }

    @Test fun whenAllFailTheCacheIsReturnedWithTheReason() {
        // This first call, with no keys, fills the cache through OpenWeather.
        val cached = week()
        SettingsStore.setYandexKey(c, "ya"); SettingsStore.setGismeteoToken(c, "gm")
        // Moving the save time 13 hours back makes the cache stale, so the repo queries the
        // services again instead of returning the cache directly.
        PerProfile.prefs(c, "usn_weather").edit().putLong("at", System.currentTimeMillis() - 13 * 3600_000L).commit()
        forecast.file.delete()  // every service answers 503 now
        // Every service fails, so the stale cached week comes back unchanged and lastError records
        // the reason.
        assertEquals(cached, runBlocking { WeatherRepo.week(c, "Москва") })
        assertEquals("Сервис погоды недоступен — проверь интернет/VPN", WeatherRepo.lastError)
    }

    @Test fun theDayPlanCarriesTheRunNote() {
        val monday = LocalDate.of(2026, 12, 14)
        WeatherCache.save(c, WeatherWeek("Москва", "Яндекс", 25, listOf(WeatherDay(monday, 22, 31, Wx.STORM, "Гроза")), ""), "Москва")
        // The plan's morning event reads the cached day and appends the 31° heat advice followed
        // by the storm's rain advice.
        val morning = Program.planFor(c, monday).single { it.title.startsWith("Утро · ") }
        assertTrue(morning.detail.contains("\nПогода: жара 31° — беги ранним утром/поздним вечером, темп −15–20 с/км, " +
            "+0,5–1 л воды с электролитами, дождь — куртка/кепка или перенеси в зал.\n"))
    }

    @Test fun runNoteWordsHeatColdRainAndSnow() {
        // min is left null, so the wording depends on the day's maximum alone.
        fun note(t: Int?, wx: Wx = Wx.CLOUD) = WeatherRepo.runNote(WeatherDay(today, null, t, wx, ""))
        assertEquals(listOf("", ""), listOf(WeatherRepo.runNote(null), note(null)))
        // The bands are 30 and above hot, 25–29 warm, 1–24 comfortable, −9 to 0 cold, and −10 and
        // below severe frost.
        assertEquals(listOf("жара 30°", "тепло 29°", "тепло 25°", "комфортно 24°", "комфортно 1°", "холодно 0°", "холодно -9°", "сильный мороз -10°"),
            listOf(30, 29, 25, 24, 1, 0, -9, -10).map { note(it).removePrefix("Погода: ").substringBefore(" —").removeSuffix(".") })
        assertEquals("Погода: комфортно 12°, дождь — куртка/кепка или перенеси в зал.", note(12, Wx.RAIN))
        // A storm gets the same advice as rain.
        assertEquals(note(12, Wx.RAIN), note(12, Wx.STORM))
        assertEquals("Погода: холодно -2° — разминка 15 мин, прикрой шею/дыхание, начинай медленно, " +
            "снег — осторожно с покрытием, можно перенести в зал/бассейн.", note(-2, Wx.SNOW))
    }

    @Test fun cacheIsFreshForTheSameCityForTwelveHours() {
        WeatherCache.save(c, WeatherWeek("Орёл", "Яндекс", 1, emptyList(), ""), " Орёл ")
        // Matching ignores case and surrounding spaces and treats ё as е; a different city is
        // never fresh.
        assertEquals(listOf(true, true, false), listOf("орел", "ОРЁЛ", "Москва").map { WeatherCache.fresh(c, it) })
        val prefs = PerProfile.prefs(c, "usn_weather")
        // One minute short of 12 hours is still fresh; exactly 12 hours is stale.
        prefs.edit().putLong("at", System.currentTimeMillis() - 12 * 3600_000L + 60_000).commit()
        assertTrue(WeatherCache.fresh(c, "Орёл"))
        prefs.edit().putLong("at", System.currentTimeMillis() - 12 * 3600_000L).commit()
        assertFalse(WeatherCache.fresh(c, "Орёл"))
    }
}

/** The Сегодня tab's weather card: the reason while there is no city, then the city's source, temperatures and run advice. */
@RunWith(RobolectricTestRunner::class)
class TodayWeatherTest {
    @get:Rule val forecast = Forecast()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun todayShowsTheWeatherOrWhyNot() {
        // No city is set at start, so the card shows why there is no weather.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Укажи город в профиле"))
        // Setting the city and bumping PlanBus makes the card load; with no keys set, OpenWeather
        // answers, and its current temperature is −4.
        rule.runOnUiThread { SettingsStore.setCity(rule.activity, "Москва"); PlanBus.bump() }
        val shown = "OpenWeather · сейчас -4° · Снег -4…0°\n" + WeatherRepo.runNote(WeatherDay(forecast.today, -4, 0, Wx.SNOW, ""))
        // The card loads asynchronously, so the test polls for the text for up to 10 seconds.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(shown).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Погода · Москва").assertExists()
    }
}
