package com.welmetro.app

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Any band other than the three known ones falls back to textLo.
 */
private fun bandColor(band: String): Color = when (band) {
    "GREEN" -> Color(0xFF8FD694); "YELLOW" -> amber; "RED" -> Color(0xFFFF6A5B); else -> textLo
}

@Composable
fun AnalyticsScreen(context: Context) {
    val version = PlanBus.version
    // Keying on version discards the previous report and state when PlanBus.version changes, so a
    // stale report is not shown while the new one loads.
    val report = remember(version) { mutableStateOf<AnalyticsReport?>(null) }
    val state = remember(version) { mutableStateOf("loading") }  // loading | ready | nohc
    LaunchedEffect(PlanBus.version) {
        state.value = "loading"
        // A missing provider and a denied permission both end in "nohc", and returning early skips
        // the history and VO2 reads.
        if (!HealthRepo.available(context)) { state.value = "nohc"; return@LaunchedEffect }
        if (!HealthRepo.granted(context)) { state.value = "nohc"; return@LaunchedEffect }
        val hist = HealthRepo.history(context, 90)
        val vo2 = HealthRepo.latestVo2(context)
        // A null history leaves the report null. The ready branch then shows the "not enough data"
        // card instead of the report cards.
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
                    item { StatusCard(r) }
                    item { LoadProgressionCard(r) }
                    item { MonotonyCard(r) }
                    item { CompliancePrCard(r) }
                    item { TrendCard(r) }
                    item { ReadinessCard(r) }
                    // The VO2 card only appears when the report carries a value.
                    if (r.vo2max != null) item { Vo2maxCard(r) }
                }
            }
        }
    }
}
