/*
 * Tests ProfileStore and SettingsStore directly over SharedPreferences under Robolectric. raw
 * writes go straight into the stores' files to plant malformed or partial data, and the assertions
 * check the fallbacks the stores apply when reading it. The migration test clears the migration
 * marker so the legacy single store is copied again, and then checks that later profiles start
 * empty.
 */
package com.welmetro.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val c: Context = ApplicationProvider.getApplicationContext()
    /**
     * Bypasses the stores, so tests can write values the store APIs would never produce.
     */
    private fun raw(name: String) = c.getSharedPreferences(name, Context.MODE_PRIVATE)

    @Test fun profileStoreFallsBackToTheDefaultProfile() {
        assertEquals(listOf("me"), ProfileStore.all(c).map { it.id })
        // Unparseable JSON still yields the default profile with id "me".
        raw("usn_profiles").edit().putString("profiles", "not json").commit()
        assertEquals("me", ProfileStore.active(c).id)
        raw("usn_profiles").edit().putString("profiles", "[]").commit()
        assertEquals(1, ProfileStore.all(c).size)
        // Missing keys take defaults; an unknown active id falls back to the first profile.
        raw("usn_profiles").edit().putString("profiles", """[{"id":"a","name":"Аня"}]""").putString("active", "zz").commit()
        val a = ProfileStore.active(c)
        // Expected defaults for the missing keys: sex "м", age 25, weight 70 kg, diet "home".
        assertEquals(listOf("a", "Аня", "м", 25, 70, "home"), listOf(a.id, a.name, a.sex, a.age, a.weightKg, a.dietStyle))
        // Deleting the last profile leaves the default one.
        ProfileStore.delete(c, "a")
        assertEquals("me", ProfileStore.active(c).id)
    }

    @Test fun perProfileMigratesTheLegacyStoreOnce() {
        // The app's start already opened the stores; begin as an install that never did.
        raw("usn_migration").edit().clear().commit()
        raw("usn_settings").edit().putString("city", "Тверь").putInt("benchReps", 12).putStringSet("gymDays", setOf("1")).commit()
        assertEquals("Тверь", SettingsStore.city(c))
        assertEquals(setOf(1), SettingsStore.gymDays(c))
        // A second profile starts empty: the legacy data went to the first one only.
        ProfileStore.save(c, Profile("p2", "Второй", "м", 30, 180, 80, "<1", "", "home"))
        assertEquals("", SettingsStore.city(c))
        SettingsStore.setBenchReps(c, 99)
        assertEquals(60, SettingsStore.benchReps(c))
        ProfileStore.setActive(c, "me")
        // Back on the first profile, the migrated 12 reads again, so the second profile's write
        // did not touch it.
        assertEquals(12, SettingsStore.benchReps(c))
    }

    @Test fun settingsReadTheKeysTheProfileItemsWrite() {
        // The gym is on by default.
        assertTrue(SettingsStore.hasGym(c))
        SettingsStore.setHas(c, "gym", false)
        assertFalse(SettingsStore.hasGym(c))
        SettingsStore.setMins(c, "gymEnd", 14 * 60)
        assertEquals(14 * 60, SettingsStore.gymEnd(c))
        // The default gym days are {2, 4}: toggling 5 adds it, and toggling 2 afterwards removes
        // it.
        SettingsStore.toggleDay(c, "gymDays", 5)
        assertEquals(setOf(2, 4, 5), SettingsStore.gymDays(c))
        SettingsStore.toggleDay(c, "gymDays", 2)
        assertEquals(setOf(4, 5), SettingsStore.gymDays(c))
    }
}
