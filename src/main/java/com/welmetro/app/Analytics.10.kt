package com.welmetro.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke

@Composable
private fun Sparkline(values: List<Double>, color: Color, modifier: Modifier = Modifier, filled: Boolean = false) {
    val v = values.filter { !it.isNaN() }
    // Two points are needed to draw a line. The empty Box still takes up the modifier's space.
    if (v.size < 2) {
        Box(modifier)
        return
    }
    val mn = v.min()
    val mx = v.max()
    // A flat series would divide by zero, so the range falls back to 1.0 and the line sits at the
    // bottom edge.
    val range = (mx - mn).takeIf { it > 1e-6 } ?: 1.0

    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val step = if (v.size > 1) w / (v.size - 1) else w
        val pts = v.mapIndexed { i, value ->
            val x = i * step
            // Canvas y grows downward, so the minimum maps to h and the maximum to 0; mn=2, mx=6,
            // h=100, value 4 gives y=50.
            val y = (h - ((value - mn) / range * h)).toFloat()
            Offset(x, y)
        }
        val line = Path().apply {
            moveTo(pts.first().x, pts.first().y)
            pts.drop(1).forEach { lineTo(it.x, it.y) }
        }
        if (filled) {
            val fill = Path().apply {
                moveTo(pts.first().x, h)
                pts.forEach { lineTo(it.x, it.y) }
                lineTo(pts.last().x, h)
                close()
            }
            drawPath(fill, color.copy(alpha = 0.15f))
        }
        drawPath(line, color, style = Stroke(width = 3f))
    }
}

@Composable
private fun BarRow(values: List<Double>, color: Color, modifier: Modifier = Modifier) {
    if (values.isEmpty()) {
        Box(modifier)
        return
    }
    val mx = (values.maxOrNull()?.takeIf { it > 1e-6 } ?: 1.0)
    Canvas(modifier) {
        val n = values.size
        val gap = size.width * 0.02f / n
        val bw = (size.width - gap * (n - 1)) / n
        values.forEachIndexed { i, value ->
            val bh = ((value / mx) * size.height).toFloat().coerceAtLeast(if (value > 0) 2f else 0f)
            val x = i * (bw + gap)
            val barColor = if (value > 0) color else color.copy(alpha = 0.12f)
            drawRect(
                barColor,
                topLeft = Offset(x, size.height - bh),
                size = Size(bw, if (value > 0) bh else 2f),
            )
        }
    }
}

/**
 * Fill gaps (NaN) by linear interpolation vs neighbors.
 * Leading/trailing gaps copy the nearest non-NaN value; an all-NaN series becomes zeros.
 */
private fun List<Double>.fillGaps(): List<Double> {
    if (isEmpty()) return this
    val out = toMutableList()
    val known = indices.filter { !out[it].isNaN() }
    if (known.isEmpty()) {
        return indices.map { 0.0 }
    }
    for (i in indices) {
        if (!out[i].isNaN()) continue
        // Only the original non-NaN indices are in known, so filled values never feed later
        // interpolation.
        val prev = known.lastOrNull { it < i }
        val next = known.firstOrNull { it > i }
        out[i] =
            when {
                prev != null && next != null -> {
                    // prev=1 (10.0), next=4 (40.0), i=2 gives 20.0.
                    out[prev] + (out[next] - out[prev]) * (i - prev) / (next - prev)
                }
                prev != null -> out[prev]
                next != null -> out[next]
                else -> 0.0
            }
    }
    return out
}
