package com.welmetro.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Form summary card: TSB/CTL/ATL metrics, CTL and ATL sparklines and the advice line.
@Composable
private fun FormCard(r: AnalyticsReport) {
    AnCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Форма (свежесть)", color = textHi, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // A TSB of exactly zero counts as fresh and gets the green label. Only negative values
            // turn amber.
            Text(r.formLabel, color = if (r.tsb >= 0) Color(0xFF8FD694) else amber, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.Top) {
            // When formReliable is false, all three metrics show a dash instead of numbers.
            // "%+.0f" always prints a sign, so a TSB of 5 shows as "+5".
            MetricMini("Форма (TSB)", if (r.formReliable) "%+.0f".format(r.tsb) else "—", Modifier.weight(1f))
            MetricMini("Фитнес (CTL)", if (r.formReliable) "%.0f".format(r.ctl) else "—", Modifier.weight(1f))
            MetricMini("Усталость (ATL)", if (r.formReliable) "%.0f".format(r.atl) else "—", Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
        // Only the last 42 entries are drawn. A shorter series is drawn whole.
        Sparkline(r.ctlSeries.takeLast(42), green, Modifier.fillMaxWidth().height(46.dp), filled = true)
        // This uses the same 42-entry window as the CTL line, so both sparklines cover the same
        // span.
        Sparkline(r.atlSeries.takeLast(42), amber, Modifier.fillMaxWidth().height(28.dp))
        Text(r.formAdvice, color = textLo, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
    }
}
