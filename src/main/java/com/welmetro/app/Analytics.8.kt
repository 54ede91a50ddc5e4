package com.welmetro.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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

@Composable
private fun AnCard(content: @Composable ColumnScope.() -> Unit) {
    // The first padding is an outer margin outside the clip. The second insets the content inside
    // the background, so their order matters.
    Column(
        Modifier.fillMaxWidth().padding(10.dp).clip(RoundedCornerShape(14.dp))
            .background(panel).padding(12.dp),
        content = content,
    )
}

@Composable
private fun MetricMini(label: String, value: String, modifier: Modifier, sub: String? = null, valueColor: Color? = null) {
    Column(modifier) {
        Text(label.uppercase(), color = textMute, fontSize = 10.sp)
        Text(value, color = valueColor ?: textHi, fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = Mono)
        if (sub != null) Text(sub, color = textDim, fontSize = 10.sp)
    }
}

@Composable
private fun Sparkline(values: List<Double>, color: Color, modifier: Modifier, filled: Boolean = false) {
    Canvas(modifier) {
        val finite = values.filter { it.isFinite() }
        // Fewer than two finite values cannot form a line, so nothing is drawn.
        if (finite.size < 2) return@Canvas
        val lo = finite.min(); val hi = finite.max()
        // A flat series would divide by zero. The span falls back to 1.0, so every point sits on
        // the bottom edge (v - lo = 0 gives y = h).
        val span = (hi - lo).takeIf { it > 0.0001 } ?: 1.0
        val w = size.width; val h = size.height
        // The step counts NaN entries too, so a gap keeps its horizontal slot. For 30 values on a
        // 290px width, the step is 10px.
        val stepX = w / (values.size - 1).coerceAtLeast(1)
        var started = false
        val path = Path()
        val pts = values.mapIndexed { i, v ->
            Triple(i * stepX, h - (((v - lo) / span).toFloat() * h), v.isFinite())
        }
        for (p in pts) {
            // A non-finite value breaks the stroke, and the next finite point starts a new segment
            // with moveTo.
            if (!p.third) { started = false; continue }
            if (!started) { path.moveTo(p.first, p.second); started = true } else path.lineTo(p.first, p.second)
        }
        if (filled) {
            // The fill copies the stroke path and closes it along the bottom edge so the area
            // under the line can be tinted.
            val fill = Path().apply {
                addPath(path)
                lineTo(w, h); lineTo(0f, h); close()
            }
            drawPath(fill, color.copy(alpha = 0.12f))
        }
        drawPath(path, color, style = Stroke(2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        // The dot marks the last finite point, not necessarily the last slot.
        pts.lastOrNull { it.third }?.let { drawCircle(color, radius = 2.5.dp.toPx(), center = Offset(it.first, it.second)) }
    }
}

/** Forward-fill NaN gaps with the last finite value. */
private fun List<Double>.fillGaps(): List<Double> {
    val out = ArrayList<Double>(size)
    var last = Double.NaN
    for (v in this) {
        if (v.isFinite()) last = v
        out += if (last.isFinite()) last else Double.NaN
    }
    return out
}
