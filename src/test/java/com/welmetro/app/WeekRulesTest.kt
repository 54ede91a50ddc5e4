/*
 * Tests content rules that depend only on bundled data. CooperRepo picks a norm row by sex and age
 * from the shipped asset, or from the ContentCache copy when that copy parses. Program.phaseRows
 * must mark as current the row whose date range contains the given day. reset clears CooperRepo's
 * loaded content before and after every test, so a load memoised in one test never leaks into
 * another.
 */
package com.welmetro.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WeekRulesTest {
    private val c: Context = ApplicationProvider.getApplicationContext()

    /**
     * invalidate drops the loaded norms, so the next load reads the cache or the asset again.
     */
    @Before @After fun reset() = CooperRepo.invalidate()

    @Test fun normBracketsOfTheShippedAsset() {
        fun row(sex: String, age: Int) = CooperRepo.normFor(c, sex, age)?.let { "${it.sex} ${it.ageRange}" }
        assertEquals("ж 17–21", row("ж", 21))       // both ends inclusive
        assertEquals("ж 22–29", row("Женский", 22))
        assertEquals("м 50–64", row("м", 64))
        // An empty sex is treated as «м».
        assertEquals("м 65+", row("", 65))          // not «ж» means «м»
        assertEquals("ж 65+", row("ж", 90))
        // 16 is below the youngest bracket, so there is no row.
        assertNull(row("м", 16))
    }

    @Test fun cachedContentIsUsedOnlyWhenItParses() {
        val asset = CooperRepo.load(c)
        CooperRepo.invalidate()
        // Content that is not JSON is ignored, and the asset is used.
        ContentCache.write(c, "cooper", "<html>нет</html>")
        assertEquals(asset, CooperRepo.load(c))
        ContentCache.write(c, "cooper", """{"norms":[{"sex":"м","ageRange":"20-30","excellent":"3100+"},{"sex":"м","ageRange":"x-40"}]}""")
        // The first load is memoised, so valid new cache content is not seen until invalidate.
        assertEquals(asset, CooperRepo.load(c))     // kept until invalidate()
        CooperRepo.invalidate()
        // The cached "20-30" range is read with both ends inclusive, so 30 matches.
        assertEquals("3100+", CooperRepo.normFor(c, "м", 30)?.excellent)
        // 35 is outside 20–30, and the "x-40" row has an unparsable bound, so nothing matches.
        assertNull(CooperRepo.normFor(c, "м", 35))  // an unparsable bound never matches
    }

    @Test fun phaseRowRangesAgreeWithPhaseFor() {
        val t = Program.TEST_DATE
        // Turns a "dd.MM" label into a date in TEST_DATE's year.
        fun day(s: String) = LocalDate.of(t.year, s.substringAfter('.').toInt(), s.substringBefore('.').toInt())
        for (n in 0..100L) {
            val d = t.minusDays(n)
            val cur = Program.phaseRows(d).single { it.isCurrent }
            val r = cur.range
            // "до X" means strictly before X; any other range "a–b" is closed at both ends.
            val inside = if (r.startsWith("до ")) d < day(r.removePrefix("до "))
                else d in day(r.substringBefore('–'))..day(r.substringAfter('–'))
            assertTrue("$d: ${cur.name} $r", inside)
        }
    }
}
