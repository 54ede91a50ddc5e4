/*
 * Keeps one remaining-dose count and its recording date per supplement id in profile-scoped
 * preferences, under the keys amt_<id> and date_<id>.
 */
package com.welmetro.app

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate

/** Остаток упаковки добавки для авто-аналитики: [amount] доз на [date]. */
object SuppStockStore {
    private fun p(context: Context): SharedPreferences = PerProfile.prefs(context, "usn_suppstock")

    fun amount(c: Context, id: String): Int = p(c).getInt("amt_$id", 0)
    /**
     * A missing or unparseable date yields null.
     */
    fun date(c: Context, id: String): LocalDate? =
        p(c).getString("date_$id", null)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

    /**
     * The amount is clamped to 0..1,000,000 before saving.
     */
    fun set(c: Context, id: String, amount: Int, today: LocalDate) {
        p(c).edit()
            .putInt("amt_$id", amount.coerceIn(0, 1_000_000))
            .putString("date_$id", today.toString())
            .apply()
    }
}
