/*
 * Turns a daily health history into training-load, wellness and readiness figures, then shows them
 * as a scrolling list of cards. AnalyticsScreen loads up to 90 days of history and the latest
 * VO2max from HealthRepo inside a LaunchedEffect keyed on PlanBus.version, and passes them to
 * Analytics.analyze. analyze folds everything into one AnalyticsReport, which each card reads
 * without recomputing anything. When Health Connect is missing or not granted, NoHealthBlock asks
 * for access and then calls PlanBus.bump(). That changes the version, which resets the remembered
 * state and reruns the load.
 */
package com.welmetro.app

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.exp
import kotlin.math.ln

/**
 * Stateless: analyze is a pure function of its inputs, so callers may invoke it from any coroutine
 * and on any history length, including empty.
 */
object Analytics {
    /** Target nightly sleep, hours. */
    private const val NEED = 8.0

    /**
     * Entries are assumed to be in chronological order, oldest first, with one entry per day. The
     * rolling averages, takeLast windows and "last" values all depend on the final element being
     * the most recent day.
     */
    fun analyze(history: List<HealthRepo.DayMetric>, vo2max: Double?): AnalyticsReport {
        val load = history.map { it.load }

        // Counts entries with positive load, not calendar weeks or sessions. Two workouts merged
        // into one daily entry count once.
        val workoutDays = load.count { it > 0 }
        // Finds the first entry carrying any signal: load, sleep, resting HR or HRV. Coverage
        // counts from there to the end. For example, 90 entries whose first data sits at index 60
        // give coverage 30, so form stays unreliable.
        val firstReal = history.indexOfFirst { it.load > 0 || it.sleepH != null || it.rhr != null || it.hrv != null }
        val coverage = if (firstReal >= 0) history.size - firstReal else 0
        // 42 matches the CTL time constant below. Before that many days the chronic average is
        // still mostly its zero start value.
        val formReliable = coverage >= 42

        // CTL / ATL / TSB + series
        var ctl = 0.0; var atl = 0.0; var ctlD = 0.0; var atlD = 0.0; var tsbD = 0.0
        val ctlS = ArrayList<Double>(load.size); val atlS = ArrayList<Double>(load.size)
        // CTL and ATL are exponential averages with 42- and 7-day constants, so each day moves
        // them by 1/42 and 1/7 of the gap to that day's load. The daily values ctlD, atlD and tsbD
        // are captured before the last entry is folded in. They therefore describe the state after
        // every entry except the last, while ctlS and atlS include it.
        load.forEachIndexed { i, l ->
            if (i == load.lastIndex) { ctlD = ctl; atlD = atl; tsbD = ctl - atl }
            // Worked example: from zero, a first-day load of 60 gives ctl = 60/42 ≈ 1.43 and atl =
            // 60/7 ≈ 8.57, so TSB starts negative whenever training begins.
            ctl += (l - ctl) / 42.0; atl += (l - atl) / 7.0
            ctlS.add(ctl); atlS.add(atl)
        }
        // The threshold ladder runs top-down, so each TSB value lands in exactly one band. For
        // example, TSB = 8 hits ">= 5" before "-10". Without 42 days of coverage the label is a
        // placeholder whatever TSB says.
        val (formLabel, formAdvice) = if (!formReliable)
            "Копим базу" to "Нужно ~6 недель ежедневных данных, чтобы форма считалась точно."
        else when {
            tsbD > 15 -> "Пик свежести" to "Ты свежий — хорошее время для теста / максимальных усилий."
            tsbD >= 5 -> "Свежий" to "Баланс нагрузки и свежести в норме."
            tsbD >= -10 -> "Оптимально" to "Баланс нагрузки и свежести в норме."
            tsbD >= -25 -> "Продуктивная усталость" to "Так и растёт форма, но следи за сном и HRV."
            else -> "Сильная усталость" to "Накопилась усталость — запланируй разгрузочную неделю."
        }

        // ACWR
        val acute = load.takeLast(7); val chronic = load.takeLast(28)
        // With fewer than 28 entries both windows shrink to what exists. Early ratios therefore
        // compare similar periods and tend toward 1.
        val chr = if (chronic.isEmpty()) 0.0 else chronic.average()
        // Null rather than infinity when the chronic average is zero. Example: a 7-day mean of 50
        // against a 28-day mean of 40 gives 1.25, which is "in norm".
        val acwr = if (chr > 0) acute.average() / chr else null
        val acwrLabel = when {
            acwr == null -> "мало данных"
            acwr < 0.8 -> "низкая (недобор)"
            acwr <= 1.3 -> "в норме"
            acwr <= 1.5 -> "повышенная"
            else -> "высокая — осторожно"
        }

        // Monotony / Strain
        val wk = load.takeLast(7); val wsd = sd(wk)
        // Monotony is the weekly mean over the sample SD. Example: three 60-load days and four
        // rest days give mean 25.7 and SD 32.1, so monotony ≈ 0.80. It is null when all seven days
        // are (nearly) equal, which avoids dividing by zero.
        val monotony = if (wsd > 0.01) wk.average() / wsd else null
        // Strain is weekly total times monotony. In the example above, 180 × 0.80 ≈ 144.
        val strain = monotony?.let { wk.sum() * it }

        // ── Wellness (HRV / RHR / Sleep) ──
        val prior = history.dropLast(1)
        // Baselines use prior, which excludes the final entry, so today's reading is never
        // averaged into its own norm. The "last" values come from the last three entries, so a
        // missing today falls back to a reading up to two days older.
        val recent = history.takeLast(3)
        // Local helper: true only for non-null positive values, used to skip empty or zero HRV
        // readings.
        fun nz(x: Double?) = x != null && x > 0

        // Only positive HRV values enter the window. This is required because ln is taken next and
        // is undefined at zero or below.
        val hrvWin = prior.takeLast(7).mapNotNull { it.hrv }.filter { it > 0 }
        val hrvLn = hrvWin.map { ln(it) }
        // HRV is compared on a log scale. hrvBase is exp(mean ln), the geometric mean, and so sits
        // at or below the plain average of the window.
        val hrvMeanLn = if (hrvLn.isEmpty()) null else hrvLn.average()
        val hrvSdLn = sd(hrvLn)
        val hrvLast = recent.lastOrNull { nz(it.hrv) }?.hrv
        val hrvBase = hrvMeanLn?.let { exp(it) }
        // The coefficient of variation uses the sample SD of raw values over their arithmetic
        // mean, as a percentage. Example: mean 50 ms with SD 5 gives 10%.
        val hrvCv = if (hrvWin.isEmpty() || hrvWin.average() <= 0) null else sd(hrvWin) * 100 / hrvWin.average()
        // The band is ±0.5 SD of ln HRV around the baseline. When the window has fewer than two
        // values the SD is 0, and the status falls through to "in norm" rather than comparing
        // against zero spread.
        val hrvStatus = when {
            hrvMeanLn == null || hrvLast == null -> "нет данных"
            hrvSdLn > 0 && ln(hrvLast) < hrvMeanLn - 0.5 * hrvSdLn -> "ниже нормы"
            hrvSdLn > 0 && ln(hrvLast) > hrvMeanLn + 0.5 * hrvSdLn -> "выше нормы"
            else -> "в норме"
        }

        // Resting HR is averaged on the raw scale, unlike HRV. The last reading is not filtered
        // for positivity.
        val rhrWin = prior.takeLast(7).mapNotNull { it.rhr?.toDouble() }
        val rhrBase = if (rhrWin.isEmpty()) null else rhrWin.average()
        val rhrLast = recent.lastOrNull { it.rhr != null }?.rhr
        // toInt truncates toward zero. A last reading of 62 against a 58.6 baseline gives +3, not
        // +4.
        val rhrDelta = if (rhrLast != null && rhrBase != null) (rhrLast - rhrBase).toInt() else null

        // Sleep uses the last 14 entries, including the final day, unlike the HRV and RHR
        // baselines. Zero or null nights are ignored rather than counted as no sleep.
        val sl14 = history.takeLast(14).mapNotNull { it.sleepH }.filter { it > 0 }
        val avgSleep = if (sl14.isEmpty()) null else sl14.average()
        // Debt adds each night's shortfall below 8 h, ignores surplus nights and caps at 10 h.
        // Fourteen 7-hour nights would give 14 h but report 10.
        val sleepDebt = if (sl14.isEmpty()) null else sl14.sumOf { maxOf(0.0, NEED - it) }.coerceAtMost(10.0)
        val lastSleep = recent.lastOrNull { it.sleepH != null }?.sleepH
        // Bands are checked top-down on the 14-day mean. Exactly 7.5 h counts as balanced, and 6.5
        // h as light deficit.
        val sleepLabel = when {
            avgSleep == null -> "нет данных"
            avgSleep >= 7.5 -> "в балансе"
            avgSleep >= 6.5 -> "лёгкий недосып"
            else -> "хронический недосып"
        }

        // ── Daily Readiness 0–100 (HRV 0.4, RHR 0.25, lastSleep 0.2, 14-day sleep 0.15) ──
        val parts = ArrayList<Pair<Double, Double>>()  // score, weight
        val why = ArrayList<String>()
        // Each signal becomes a 0–100 score as 50 + 25·z, with z clamped to ±2, and is paired with
        // its weight. A score under 45 (z below −0.2) adds its reason to why. The HRV part needs a
        // nonzero log SD, so at least two distinct baseline readings.
        if (hrvLast != null && hrvMeanLn != null && hrvSdLn > 0) {
            val z = ((ln(hrvLast) - hrvMeanLn) / hrvSdLn).coerceIn(-2.0, 2.0)
            val s = 50 + 25 * z
            parts += s to 0.40; if (s < 45) why += "HRV ниже нормы"
        }
        if (rhrLast != null && rhrBase != null) {
            // The SD is floored at 1 bpm so a very stable baseline cannot turn a one-beat change
            // into an extreme z. The sign is flipped because a higher pulse means lower readiness.
            val rhrSd = sd(rhrWin).coerceAtLeast(1.0)
            val z = (-(rhrLast - rhrBase) / rhrSd).coerceIn(-2.0, 2.0)
            val s = 50 + 25 * z
            parts += s to 0.25; if (s < 45) why += "пульс покоя повышен"
        }
        if (lastSleep != null) {
            // Both sleep parts use 1 hour as the unit of z. 7 h gives z = −1, so the score is 25.
            // 9 h or more saturates at 100 and 6 h or less at 0.
            val z = ((lastSleep - NEED) / 1.0).coerceIn(-2.0, 2.0)
            val s = 50 + 25 * z
            parts += s to 0.20; if (s < 45) why += "мало сна прошлой ночью"
        }
        if (avgSleep != null) {
            val z = ((avgSleep - NEED) / 1.0).coerceIn(-2.0, 2.0)
            val s = 50 + 25 * z
            parts += s to 0.15; if (s < 45) why += "недосып за 2 недели"
        }
        // At least two signals are required. Dividing by the summed weight renormalises when some
        // parts are missing, so the two sleep parts alone (0.35) still span 0–100. Worked example:
        // HRV 25, RHR 50, last night 25 and 14-day 37.5 give 10 + 12.5 + 5 + 5.625 = 33.1, so 33,
        // which is RED.
        val readiness = if (parts.size < 2) null else {
            val tw = parts.sumOf { it.second }
            var r = (parts.sumOf { it.first * it.second } / tw).toInt()
            // An HRV drop together with a pulse at least 5 bpm above baseline caps the score at
            // 40. That keeps it in YELLOW at best, whatever the sleep parts add.
            if (hrvStatus == "ниже нормы" && (rhrDelta ?: 0) >= 5) r = minOf(r, 40)
            r.coerceIn(0, 100)
        }
        // Band cutoffs are 67 and 34, with "нет" when the score is null. bandColor and
        // ReadinessBigCard match on these exact strings.
        val readinessBand = when { readiness == null -> "нет"; readiness >= 67 -> "GREEN"; readiness >= 34 -> "YELLOW"; else -> "RED" }
        // Reasons keep the order of the checks above (HRV, pulse, last night, 14 days). Only the
        // first letter of the joined text is capitalised.
        val readinessWhy = if (why.isEmpty()) "Все сигналы в норме." else why.joinToString(", ").replaceFirstChar { it.uppercase() }

        // VO2max to estimated 12-minute distance in metres, truncated. A VO2max of 50 gives 2741
        // m.
        val cooperEst = vo2max?.let { (44.73 * it + 504.9).toInt() }

        // The constructor arguments are positional. Reordering AnalyticsReport's fields would
        // silently swap values of the same type, so this call and the class must change together.
        // The per-day series use 0 for missing days, and the cards turn those back into gaps.
        return AnalyticsReport(
            history.size, workoutDays, ctlD, atlD, tsbD,
            ctlS, atlS, formReliable, formLabel, formAdvice,
            acwr, acwrLabel, monotony, strain, load,
            hrvLast, hrvBase, hrvCv, hrvStatus, history.map { it.hrv ?: 0.0 },
            rhrLast, rhrBase, rhrDelta, history.map { it.rhr?.toDouble() ?: 0.0 },
            avgSleep, sleepDebt, sleepLabel, history.map { it.sleepH ?: 0.0 },
            readiness, readinessBand, readinessWhy,
            vo2max, cooperEst
        )
    }

    /**
     * Sample standard deviation (n − 1 denominator). It returns 0 below two values, and callers
     * rely on that as "not enough spread" rather than an error.
     */
    private fun sd(xs: List<Double>): Double {
        if (xs.size < 2) return 0.0
        val m = xs.average(); return kotlin.math.sqrt(xs.sumOf { (it - m) * (it - m) } / (xs.size - 1))
    }
}

/**
 * Maps the readiness band strings to colours. The "нет" band and any other string get the muted
 * text colour.
 */
private fun bandColor(band: String): Color = when (band) {
    "GREEN" -> Color(0xFF8FD694); "YELLOW" -> amber; "RED" -> Color(0xFFFF6A5B); else -> textLo
}

/**
 * Both remembered states are keyed on PlanBus.version, so a bump discards the old report and shows
 * "loading" again before the effect reruns. The state machine is loading, then ready or nohc.
 */
@Composable
fun AnalyticsScreen(context: Context) {
    val version = PlanBus.version
    val report = remember(version) { mutableStateOf<AnalyticsReport?>(null) }
    val state = remember(version) { mutableStateOf("loading") }  // loading | ready | nohc
    LaunchedEffect(PlanBus.version) {
        state.value = "loading"
        // Availability is checked before permissions, and either failure stops the load with
        // "nohc". No history read is attempted without a grant.
        if (!HealthRepo.available(context)) { state.value = "nohc"; return@LaunchedEffect }
        if (!HealthRepo.granted(context)) { state.value = "nohc"; return@LaunchedEffect }
        val hist = HealthRepo.history(context, 90)
        val vo2 = HealthRepo.latestVo2(context)
        // A null history leaves the report null, yet the state still becomes ready, which renders
        // the not-enough-data card rather than the spinner.
        report.value = hist?.let { Analytics.analyze(it, vo2) }
        state.value = "ready"
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 28.dp)) {
        item { AnalyticsHeader() }
        when (state.value) {
            "nohc" -> item { NoHealthBlock() }
            "loading" -> item { Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = card)) { Column(Modifier.fillMaxWidth().padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally) { CircularProgressIndicator(color = accent, strokeWidth = 3.dp); Spacer(Modifier.height(8.dp)); Text("Analyzing…", color = textLo, fontSize = 12.sp) } } }
            else -> {
                val r = report.value
                if (r == null) item { Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = card)) { Text("Not enough data yet — use the app for a few days to get trends.", color = textMid, fontSize = 12.sp, modifier = Modifier.padding(14.dp)) } }
                else {
                    item { ReadinessBigCard(r) }
                    item { FormCard(r) }
                    item { LoadCard(r) }
                    item { HrvCard(r) }
                    item { RhrCard(r) }
                    item { SleepCard(r) }
                    // The fitness card appears only when a VO2max value was read. The other six
                    // cards always show, with dashes for missing fields.
                    if (r.vo2max != null) item { FitnessCard(r) }
                }
            }
        }
    }
}

// Screen title with a one-line caption about where the numbers come from.
@Composable
private fun AnalyticsHeader() {
    Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp)) {
        Text("Аналитика", color = textHi, fontSize = 22.sp, fontWeight = FontWeight.Black)
        Text("Данные Health Connect за 90 дней", color = textLo, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
    }
}

// Shown when Health Connect is missing or its core reads are not granted: a permission request
// when the provider is there, an install / update link when it must be updated.
@Composable
private fun NoHealthBlock() {
    // Taken from the composition because startActivity needs a Context for the install intent.
    val context = LocalContext.current
    // Whatever the user answers, PlanBus is bumped so AnalyticsScreen checks Health Connect again.
    val launcher = rememberLauncherForActivityResult(HealthRepo.permissionContract()) { PlanBus.bump() }
    // Read on each recomposition. The other branches compare against the exact strings "AVAILABLE"
    // and "UNAVAILABLE", and any other status is treated as needing install or update.
    val status = HealthRepo.status(context)
    Column(Modifier.fillMaxWidth()) {
        InfoCard(
            "Нет данных Health Connect",
            when (status) {
                "AVAILABLE" -> "Разреши чтение тренировок, сна и пульса, чтобы считать форму, нагрузку и готовность."
                "UPDATE" -> "Установи или обнови Health Connect, чтобы приложение могло читать тренировки, сон и пульс."
                else -> "Health Connect не поддерживается на этом устройстве."
            }
        )
        // An unsupported device gets no button: neither a request nor the store can help there.
        if (status != "UNAVAILABLE") Button(
            onClick = { if (status == "AVAILABLE") launcher.launch(HealthRepo.REQUEST_PERMS) else context.startActivity(HealthRepo.installIntent(context)) },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
        ) {
            Text(if (status == "AVAILABLE") "Дать доступ" else "Установить Health Connect")
        }
    }
}

// Padded, rounded surface card; an info card shows a bold title over a smaller body.
@Composable
private fun AnCard(content: @Composable ColumnScope.() -> Unit) {
  // Outer padding is applied before the background, so the gap between cards stays transparent,
  // and the inner 16 dp sits inside the rounded surface.
  Column(
    modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp)
      .background(surf1, RoundedCornerShape(18.dp)).padding(16.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start, content = content)
}

/**
 * Used by NoHealthBlock for its message.
 */
@Composable
private fun InfoCard(title: String, body: String) {
  AnCard {
    Text(title, color = textHi, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    Text(body, color = textLo, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
  }
}

// Big readiness card: score, band label and the weighting of its inputs.
@Composable
fun ReadinessBigCard(r: AnalyticsReport) {
    AnCard {
        Text("ГОТОВНОСТЬ", color = textLo, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 4.dp)) {
            Text(
                r.readiness?.toString() ?: "—",
                color = bandColor(r.readinessBand),
                fontSize = 46.sp,
                fontWeight = FontWeight.Black,
            )
            Text(" / 100", color = textLo, fontSize = 16.sp)
            Spacer(Modifier.weight(1f))
            // Falls back to an empty word for the "нет" band, so the pill box still draws, just
            // without text.
            val word = when (r.readinessBand) {
                "GREEN" -> "Готов"
                "YELLOW" -> "Осторожно"
                "RED" -> "Отдых"
                else -> ""
            }
            Box(
                Modifier.background(bandColor(r.readinessBand).copy(alpha = 0.18f), RoundedCornerShape(10.dp))
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            ) {
                Text(word, color = bandColor(r.readinessBand), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
        Text(r.readinessWhy, color = textLo, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
        Text(
            "HRV 40% · пульс покоя 25% · сон-ночь 20% · сон-14д 15%",
            color = textLo.copy(alpha = 0.7f), fontSize = 10.sp, modifier = Modifier.padding(top = 4.dp)
        )
    }
}

// Form summary card: TSB/CTL/ATL metrics, CTL and ATL sparklines and the advice line.
@Composable
private fun FormCard(r: AnalyticsReport) {
    AnCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Форма (свежесть)", color = textHi, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // The label's colour follows the sign of TSB even when form is not reliable and the
            // label is the placeholder.
            Text(r.formLabel, color = if (r.tsb >= 0) Color(0xFF8FD694) else amber, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.Top) {
            // Numbers are hidden behind dashes until 42 days of coverage, matching the form
            // label's placeholder. TSB is printed with an explicit sign.
            MetricMini("Форма (TSB)", if (r.formReliable) "%+.0f".format(r.tsb) else "—", Modifier.weight(1f))
            MetricMini("Фитнес (CTL)", if (r.formReliable) "%.0f".format(r.ctl) else "—", Modifier.weight(1f))
            MetricMini("Усталость (ATL)", if (r.formReliable) "%.0f".format(r.atl) else "—", Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
        // Both sparklines show the last 42 points. Each scales to its own min and max, so their
        // heights are not comparable to each other.
        Sparkline(r.ctlSeries.takeLast(42), green, Modifier.fillMaxWidth().height(46.dp), filled = true)
        Sparkline(r.atlSeries.takeLast(42), amber, Modifier.fillMaxWidth().height(28.dp))
        Text(r.formAdvice, color = textLo, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
    }
}

// Load card: the ACWR, monotony and status metrics in a row, then the load bar
// chart over the last 28 entries and its explanatory note.
@Composable
private fun LoadCard(r: AnalyticsReport) {
    AnCard {
        // Text colour and bar colour here come from capitalised theme names, unlike the lowercase
        // ones used by the other cards.
        Text("Нагрузка", color = TextHi, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Row(Modifier.padding(top = 8.dp)) {
            MetricMini("ACWR (7:28)", r.acwr?.let { "%.2f".format(it) } ?: "—",
                modifier = Modifier.weight(1f))
            MetricMini("Монотонность", r.monotony?.let { "%.1f".format(it) } ?: "—",
                modifier = Modifier.weight(1f))
            // A blank value makes MetricMini skip the big number and show only the label and the
            // status line.
            MetricMini("Статус", "", sub = r.acwrLabel,
                modifier = Modifier.weight(1.2f))
        }
        Spacer(Modifier.height(8.dp))
        // Zero-load days draw as faint 2-pixel strips, so rest days stay visible in the 28-bar
        // row.
        BarRow(r.loadSeries.takeLast(28), color = Green,
            modifier = Modifier.fillMaxWidth().height(40.dp))
        Text("Нагрузка = длительность × вес вида спорта. ACWR — ориентир, не диагноз: " +
                "смотри вместе с HRV и сном.",
            modifier = Modifier.padding(top = 6.dp),
            color = TextLo.copy(alpha = 0.75f), fontSize = 10.sp)
    }
}

// HRV card: the HRV band, the today, baseline and variation metrics,
// and a trend sparkline of recent values.
@Composable
private fun HrvCard(r: AnalyticsReport) {
    AnCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("HRV (восстановление)", color = textHi, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // Both "in norm" and "above norm" are shown in the same colour, and only "below norm"
            // gets the warning colour.
            val cl = when (r.hrvBand) { "в норме" -> Color(0xFF8FD694); "ниже нормы" -> Color(0xFFFF6A5B); "выше нормы" -> Color(0xFF8FD694); else -> textLo }
            Text(r.hrvBand, color = cl, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Row(Modifier.padding(top = 8.dp)) {
            MetricMini("Сегодня", r.hrvToday?.let { "%.0f мс".format(it) } ?: "—", Modifier.weight(1f))
            MetricMini("Норма (7д)", r.hrvBaseline?.let { "%.0f мс".format(it) } ?: "—", Modifier.weight(1f))
            MetricMini("Разброс CV", r.hrvCv?.let { "%.0f%%".format(it) } ?: "—", Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
        // Non-positive readings are treated as gaps before filling.
        Sparkline(
            r.hrvSeries.takeLast(30).map { if (it <= 0.0) Double.NaN else it }.fillGaps(),
            Color(0xFF57D6E6),
            Modifier.fillMaxWidth().height(40.dp)
        )
    }
}

/**
 * Resting-pulse card: today, 7-day baseline and signed deviation. The deviation turns the warning
 * colour at 5 bpm or more, the same threshold that caps readiness.
 */
@Composable
private fun RhrCard(r: AnalyticsReport) {
    AnCard {
        Text("Пульс покоя", color = textHi, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.Top) {
            MetricMini("Сегодня", r.rhrToday?.let { "$it уд" } ?: "—", Modifier.weight(1f))
            MetricMini("Норма (7д)", r.rhrBaseline?.let { "%.0f уд".format(it) } ?: "—", Modifier.weight(1f))
            MetricMini(
                "Отклонение",
                r.rhrDelta?.let { "%+d уд".format(it) } ?: "—",
                Modifier.weight(1f),
                valueColor = r.rhrDelta?.takeIf { it >= 5 }?.let { Color(0xFFFF6A5B) },
            )
        }
        Spacer(Modifier.height(8.dp))
        // Non-positive readings count as missing and become NaN before the gaps are filled.
        val spark = r.rhrSeries.takeLast(30).map { if (it > 0) it else Double.NaN }.fillGaps()
        Sparkline(spark, Color(0xFFFF8A5B), Modifier.fillMaxWidth().height(36.dp))
    }
}

/**
 * Draws a line scaled to the finite values' own range, with NaN entries as breaks in the line.
 */
@Composable
private fun Sparkline(values: List<Double>, color: Color, modifier: Modifier, filled: Boolean = false) {
    Canvas(modifier) {
        val finite = values.filter { it.isFinite() }
        if (finite.size < 2) return@Canvas
        val lo = finite.min(); val hi = finite.max()
        // When all finite values are equal the span falls back to 1, so the line sits flat at the
        // bottom instead of dividing by zero.
        val span = (hi - lo).takeIf { it > 0.0001 } ?: 1.0
        val w = size.width; val h = size.height
        // The step uses the full list size, NaNs included, so each point keeps its day position
        // even across gaps.
        val stepX = w / (values.size - 1).coerceAtLeast(1)
        var started = false
        val path = Path()
        // Y is inverted because canvas y grows downward: the minimum maps to the bottom edge and
        // the maximum to the top.
        val pts = values.mapIndexed { i, v ->
            Triple(i * stepX, h - (((v - lo) / span).toFloat() * h), v.isFinite())
        }
        for (p in pts) {
            // A NaN ends the current segment, and the next finite point starts a new one with
            // moveTo.
            if (!p.third) { started = false; continue }
            if (!started) { path.moveTo(p.first, p.second); started = true } else path.lineTo(p.first, p.second)
        }
        if (filled) {
            val fill = Path().apply {
                addPath(path)
                // The fill runs from the path's last point down to the bottom-right corner, then
                // to the bottom-left corner, and closes.
                lineTo(w, h); lineTo(0f, h); close()
            }
            drawPath(fill, color.copy(alpha = 0.12f))
        }
        drawPath(path, color, style = Stroke(2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        // A dot marks the last finite point, which is the most recent real value when gaps follow
        // it.
        pts.lastOrNull { it.third }?.let { drawCircle(color, radius = 2.5.dp.toPx(), center = Offset(it.first, it.second)) }
    }
}

/** Forward-fill NaN gaps with the last finite value. */
private fun List<Double>.fillGaps(): List<Double> {
    val out = ArrayList<Double>(size)
    var last = Double.NaN
    for (v in this) {
        if (v.isFinite()) last = v
        // Leading NaNs stay NaN because there is nothing yet to carry forward. Example: [NaN, 5,
        // NaN, 7] becomes [NaN, 5, 5, 7].
        out += if (last.isFinite()) last else Double.NaN
    }
    return out
}

/* ───── Карточка: Физическая подготовка (VO₂max, формула Купера) ───── */
@Composable
private fun FitnessCard(r: AnalyticsReport) {
    // The 90-day label on the workout count matches the history length requested by
    // AnalyticsScreen.
    AnCard {
        Text("Фитнес", color = textHi, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.Top) {
            MetricMini("VO₂max", r.vo2max?.let { "%.0f".format(it) } ?: "—", Modifier.weight(1f))
            // The value is a whole number of metres from analyze's truncated estimate.
            MetricMini("≈ Купер 12 мин", r.cooperEstM?.let { "$it м" } ?: "—", Modifier.weight(1.3f))
            MetricMini("Тренировок 90д", "${r.workoutDays}", Modifier.weight(1f))
        }
        Text(
            "Оценка Купера по VO₂max (формула Купера). Реальный результат зависит от техники бега и погоды.",
            color = textLo.copy(alpha = 0.75f), fontSize = 10.sp, modifier = Modifier.padding(top = 6.dp)
        )
    }
}

/* ───── Общий мини-блок метрики (подпись, крупное значение и необязательная строка ниже) ───── */
@Composable
private fun MetricMini(label: String, value: String, modifier: Modifier = Modifier, sub: String? = null, valueColor: Color? = null) {
    // The end padding separates metrics placed side by side in a Row.
    Column(modifier.padding(end = 6.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(label, color = textLo, fontSize = 10.sp)
        // The value line is shown only for non-blank text, and the colour falls back to the
        // primary text colour when valueColor is null.
        if (value.isNotBlank()) Text(value, color = valueColor ?: textHi, fontSize = 17.sp, fontWeight = FontWeight.Black)
        if (sub != null) Text(sub, color = textHi, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 2.dp))
    }
}

/**
 * Bar chart scaled to the largest value, with one bar per entry from left to right.
 */
@Composable
private fun BarRow(values: List<Double>, color: Color, modifier: Modifier = Modifier) {
    if (values.isEmpty()) {
        Box(modifier)
        return
    }
    // All-zero or tiny maxima fall back to 1 so the division below stays finite and every bar is
    // zero height.
    val mx = (values.maxOrNull()?.takeIf { it > 1e-6 } ?: 1.0)
    Canvas(modifier) {
        val n = values.size
        // Gaps add up to 2% of the width in total, shared between bars.
        val gap = size.width * 0.02f / n
        val bw = (size.width - gap * (n - 1)) / n
        values.forEachIndexed { i, value ->
            val bh = ((value / mx) * size.height).toFloat().coerceAtLeast(if (value > 0) 2f else 0f)
            val x = i * (bw + gap)
            // Empty days are drawn as a 12%-alpha strip, so the row keeps its full width of slots.
            val barColor = if (value > 0) color else color.copy(alpha = 0.12f)
            drawRect(
                barColor,
                topLeft = Offset(x, size.height - bh),
                size = Size(bw, if (value > 0) bh else 2f),
            )
        }
    }
}

// Sleep summary card: a header row with the sleep label,
// a row of three sleep metrics, and a bar chart of the last 14 entries.
@Composable fun SleepCard(r: AnalyticsReport) {
    // Shows 14-day sleep figures from analyze against the fixed 8-hour need.
    AnCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Сон", color = textHi, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // Only the "в балансе" label is shown in the positive colour, and both deficit labels
            // share the warning colour.
            Text(r.sleepLabel, color = if (r.sleepLabel == "в балансе") Color(0xFF8FD694) else amber, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            MetricMini("Среднее (14д)", r.sleepMean14?.let { "%.1f ч".format(it) } ?: "—", Modifier.weight(1f))
            MetricMini("Долг сна", r.sleepDebt?.let { "%.1f ч".format(it) } ?: "—", Modifier.weight(1f))
            MetricMini("Норма", "8 ч", Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
        // Missing nights were stored as 0 in the series, so they appear as faint strips rather
        // than gaps.
        BarRow(r.sleepSeries.takeLast(14), Color(0xFF8A7CFF), Modifier.fillMaxWidth().height(40.dp))
    }
}
