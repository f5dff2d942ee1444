/*
 * Draws progress data on Compose canvases: a line trend chart and a bar chart that the user can
 * tap or drag across to pick a value, plus a small sparkline with no input handling. Selection is
 * hoisted, so each scrubbable chart only reads selectedIndex and reports changes through
 * onSelectIndex, and the caller must store the value and pass it back before the highlight moves.
 * The pointer handlers turn an x position into an index with trendIndexForX or barIndexForX, which
 * repeat the horizontal layout of drawTrendChart and drawBarChart. Padding or slot math changed in
 * one place must be changed in its partner, or touches select the wrong item.
 */
package com.exercise.setlog.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.exercise.setlog.ui.theme.AccentEmerald
import com.exercise.setlog.ui.theme.SurfaceDark
import com.exercise.setlog.ui.theme.SurfaceOutline
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

@Composable
fun ScrubbableTrendChart(
    values: List<Double>,
    selectedIndex: Int?,
    onSelectIndex: (Int?) -> Unit,
    color: Color = AccentEmerald,
    inverted: Boolean = false,
    height: Dp = 152.dp,
    modifier: Modifier = Modifier
) {
    // Clamps a stale selection into the current list's range. With an empty list the range
    // collapses to 0..0, which is harmless because drawTrendChart returns before using it.
    val safeSelected = selectedIndex?.coerceIn(0, (values.size - 1).coerceAtLeast(0))

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .pointerInput(values, selectedIndex) {
                if (values.isEmpty()) return@pointerInput
                detectTapGestures { offset ->
                    val nearest = trendIndexForX(values, this, offset.x)
                    // Tapping the point that is already selected clears the selection; tapping any
                    // other point selects it.
                    onSelectIndex(if (selectedIndex == nearest) null else nearest)
                }
            }
            .pointerInput(values) {
                // Dragging needs at least two points, because with one point trendIndexForX always
                // returns 0.
                if (values.size <= 1) return@pointerInput
                // Every drag event reports the index under the finger, and consuming the change
                // keeps an enclosing scrollable from also acting on the horizontal movement.
                detectHorizontalDragGestures(
                    onDragStart = { offset ->
                        onSelectIndex(trendIndexForX(values, this, offset.x))
                    },
                    onHorizontalDrag = { change, _ ->
                        change.consume()
                        onSelectIndex(trendIndexForX(values, this, change.position.x))
                    }
                )
            }
    ) {
        drawTrendChart(values, color, inverted, safeSelected)
    }
}

@Composable
fun ScrubbableBarChart(
    values: List<Double>,
    selectedIndex: Int?,
    onSelectIndex: (Int?) -> Unit,
    color: Color = AccentEmerald,
    height: Dp = 136.dp,
    modifier: Modifier = Modifier
) {
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .pointerInput(values, selectedIndex) {
                if (values.isEmpty()) return@pointerInput
                detectTapGestures { offset ->
                    val nearest = barIndexForX(this, values, offset.x)
                    onSelectIndex(if (selectedIndex == nearest) null else nearest)
                }
            }
            .pointerInput(values) {
                // Unlike the trend chart, a single bar can still be scrubbed.
                if (values.isEmpty()) return@pointerInput
                detectHorizontalDragGestures(
                    onDragStart = { offset -> onSelectIndex(barIndexForX(this, values, offset.x)) },
                    onHorizontalDrag = { change, _ ->
                        change.consume()
                        onSelectIndex(barIndexForX(this, values, change.position.x))
                    }
                )
            }
    ) {
        drawBarChart(values, color, selectedIndex)
    }
}

@Composable
fun MiniSparkline(
    values: List<Float>,
    color: Color = AccentEmerald,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier) {
        drawSparkline(values, color)
    }
}

/**
 * Inverts the trend layout, where point i sits at padX + i/(n-1)·chartWidth, and rounds to the
 * nearest point. Example at density 1: width 324 gives padX 12 and w 300; with 5 values, x=162
 * gives t=0.5, then 2.0, so index 2. Touches in the padding clamp to the first or last point.
 */
private fun trendIndexForX(values: List<Double>, scope: PointerInputScope, x: Float): Int {
    if (values.size <= 1) return 0
    val padX = with(scope) { 12.dp.toPx() }
    val w = scope.size.width.toFloat() - padX * 2f
    val t = ((x - padX) / w.coerceAtLeast(1f)).coerceIn(0f, 1f)
    return (t * (values.size - 1)).roundToInt().coerceIn(0, values.lastIndex)
}

private fun barIndexForX(
    scope: PointerInputScope,
    values: List<Double>,
    x: Float
): Int {
    // Bars fill equal slots of width/n with no side padding. Capping t at 0.9999 keeps x at the
    // right edge on index n-1. Example: width 300 with 4 values, so x=80 gives 1.07, which is
    // index 1, and x=300 gives 3.9996, which is index 3.
    val widthPx = scope.size.width.toFloat().coerceAtLeast(1f)
    val t = (x / widthPx).coerceIn(0f, 0.9999f)
    return (t * values.size).toInt().coerceIn(0, values.lastIndex)
}

private fun DrawScope.drawTrendChart(
    values: List<Double>,
    color: Color,
    inverted: Boolean,
    selectedIndex: Int?
) {
    if (values.isEmpty()) return

    val padX = 12.dp.toPx()
    val padTop = 12.dp.toPx()
    val padBottom = 10.dp.toPx()
    val chartWidth = (size.width - padX * 2f).coerceAtLeast(1f)
    val chartHeight = (size.height - padTop - padBottom).coerceAtLeast(1f)

    // Horizontal grid lines
    val gridAlpha = 0.55f
    val gridColor = SurfaceOutline.copy(alpha = gridAlpha)
    // Draws three grid lines, at the top, middle and bottom of the plot area, because step/2 is 0,
    // 0.5 and 1.
    repeat(3) { step ->
        val y = padTop + (step / 2f) * chartHeight
        drawLine(
            color = gridColor,
            start = Offset(padX, y),
            end = Offset(size.width - padX, y),
            strokeWidth = 1.dp.toPx()
        )
    }

    val minValue = values.min()
    val maxValue = values.max()
    val rawRange = maxValue - minValue
    // A flat series would divide by zero, so the range becomes 15% of |max|, with a floor of 1.
    // Example: all values 100 gives range 15, padded bounds 98.2..101.8, and every point
    // normalizes to 0.5, drawing a centered line.
    val range = if (abs(rawRange) < 0.001) max(abs(maxValue) * 0.15, 1.0) else rawRange
    // Adds 12% headroom on each side so the extremes stay off the plot edges. Example: values
    // 50..150 give bounds 38..162, so 150 lands at a normalized 0.903.
    val paddedMin = minValue - range * 0.12
    val paddedMax = maxValue + range * 0.12
    val paddedRange = (paddedMax - paddedMin).coerceAtLeast(0.001)

    val points = values.mapIndexed { index, value ->
        val x = padX + if (values.size == 1) {
            // A single value is centered horizontally.
            chartWidth / 2f
        } else {
            (index.toFloat() / (values.size - 1).toFloat()) * chartWidth
        }
        val normalized = ((value - paddedMin) / paddedRange).toFloat().coerceIn(0f, 1f)
        // Y grows downward, so the inverted chart draws higher values lower.
        val y = if (inverted) {
            padTop + normalized * chartHeight
        } else {
            padTop + (1f - normalized) * chartHeight
        }
        Offset(x, y)
    }

    // With only one point there is no line or area fill, only the highlighted dot.
    if (points.size >= 2) {
        val fillPath = Path().apply {
            moveTo(points.first().x, points.first().y)
            points.drop(1).forEach { lineTo(it.x, it.y) }
        }
        // The stroke path is extended down to the plot's bottom and closed, giving the shape that
        // the fading gradient fills beneath the line.
        val areaPath = Path().apply {
            addPath(fillPath)
            lineTo(points.last().x, padTop + chartHeight)
            lineTo(points.first().x, padTop + chartHeight)
            close()
        }
        drawPath(
            path = areaPath,
            brush = Brush.verticalGradient(
                colors = listOf(color.copy(alpha = 0.22f), Color.Transparent),
                startY = padTop,
                endY = padTop + chartHeight
            )
        )

        drawPath(
            path = fillPath,
            color = color,
            style = Stroke(width = 2.4.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
        )
    }

    selectedIndex?.let { idx ->
        if (points.indices.contains(idx)) {
            val selectedPoint = points[idx]
            val dashPath = PathEffect.dashPathEffect(floatArrayOf(6f, 6f))
            drawLine(
                color = Color.White.copy(alpha = 0.25f),
                start = Offset(selectedPoint.x, padTop),
                end = Offset(selectedPoint.x, padTop + chartHeight),
                strokeWidth = 1.dp.toPx(),
                pathEffect = dashPath
            )
        }
    }

    // Small dots are only drawn for up to 24 points; the highlighted point is always drawn
    val showDots = points.size <= 24
    points.forEachIndexed { index, point ->
        val isSelected = selectedIndex == index
        // With nothing selected, the last point gets the highlight as the latest value.
        val isLatest = selectedIndex == null && index == points.lastIndex
        if (isSelected || isLatest) {
            drawCircle(color = color.copy(alpha = 0.28f), radius = 8.dp.toPx(), center = point)
            drawCircle(color = SurfaceDark, radius = 4.8.dp.toPx(), center = point)
            drawCircle(color = color, radius = 3.4.dp.toPx(), center = point)
        } else if (showDots) {
            drawCircle(color = SurfaceDark, radius = 3.2.dp.toPx(), center = point)
            drawCircle(color = color.copy(alpha = 0.85f), radius = 2.2.dp.toPx(), center = point)
        }
    }
}

private fun DrawScope.drawBarChart(
    values: List<Double>,
    color: Color,
    selectedIndex: Int?
) {
    if (values.isEmpty()) return

    val padTop = 10.dp.toPx()
    val padBottom = 6.dp.toPx()
    val chartHeight = (size.height - padTop - padBottom).coerceAtLeast(1f)
    // Bars are scaled against the largest value, with a floor of 1.0 so values below 1 are not
    // stretched to full height. Example: with [2, 4, 8], the bar for 4 is half of chartHeight.
    val maxValue = (values.maxOrNull() ?: 0.0).coerceAtLeast(1.0)
    val baseY = padTop + chartHeight

    drawLine(
        color = SurfaceOutline.copy(alpha = 0.6f),
        start = Offset(0f, baseY),
        end = Offset(size.width, baseY),
        strokeWidth = 1.dp.toPx()
    )

    val slotWidth = size.width / values.size
    // Each bar takes 62% of its slot, clamped to 4–24dp, and is centered within the slot below.
    val barWidth = (slotWidth * 0.62f).coerceIn(4.dp.toPx(), 24.dp.toPx())
    val cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx())

    values.forEachIndexed { index, value ->
        val normalized = (value / maxValue).toFloat()
        // Values at or below 0.01 show as a 2dp stub. Other bars are at least 4dp tall so that
        // tiny values stay visible.
        val barHeight = if (value <= 0.01) 2.dp.toPx() else (normalized * chartHeight).coerceAtLeast(4.dp.toPx())
        val left = index * slotWidth + (slotWidth - barWidth) / 2f
        val top = baseY - barHeight
        // The checks run in order: near-zero bars stay grey even when selected; while any bar is
        // selected, the others are dimmed.
        val barColor = when {
            value <= 0.01 -> SurfaceOutline.copy(alpha = 0.4f)
            selectedIndex == index -> color
            selectedIndex != null -> color.copy(alpha = 0.42f)
            else -> color.copy(alpha = 0.78f)
        }

        drawRoundRect(
            color = barColor,
            topLeft = Offset(left, top),
            size = androidx.compose.ui.geometry.Size(barWidth, barHeight),
            cornerRadius = cornerRadius
        )
    }
}

private fun DrawScope.drawSparkline(values: List<Float>, color: Color) {
    if (values.isEmpty()) return

    val pad = 3.dp.toPx()
    val w = (size.width - pad * 2).coerceAtLeast(1f)
    val h = (size.height - pad * 2).coerceAtLeast(1f)

    if (values.size == 1) {
        // Single dot, no line
        val y = size.height / 2f
        drawCircle(color = color, radius = 2.5.dp.toPx(), center = Offset(size.width / 2f, y))
        return
    }

    val minVal = values.min()
    val maxVal = values.max()
    // For a flat series the range becomes 1, so every point normalizes to 0 and the line runs
    // along the bottom padding.
    val range = (maxVal - minVal).let { if (abs(it) < 0.001f) 1f else it }

    val path = Path()
    values.forEachIndexed { index, value ->
        val xFraction = index.toFloat() / (values.size - 1).toFloat()
        val x = pad + xFraction * w
        val normalized = ((value - minVal) / range).coerceIn(0f, 1f)
        val y = pad + (1f - normalized) * h

        if (index == 0) {
            path.moveTo(x, y)
        } else {
            path.lineTo(x, y)
        }
    }

    drawPath(
        path = path,
        color = color.copy(alpha = 0.85f),
        style = Stroke(width = 1.8.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
    )

    // The last point's x fraction is 1, so its dot always lands at the right edge of the padded
    // area.
    val lastX = pad + w
    val lastY = pad + h * (1f - ((values.last() - minVal) / range).coerceIn(0f, 1f))
    drawCircle(color = color, radius = 2.3.dp.toPx(), center = Offset(lastX, lastY))
}
