package com.exercise.setlog.ui.components

import android.graphics.Paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.exercise.setlog.domain.WeeklyStripChip
import java.time.LocalDate

/**
 * Draw callback for one heatmap day cell. It holds every value drawHeatmapDay needs until a
 * DrawScope is available.
 */
private class HeatmapDrawLambda(
    private val index: Int,
    private val left: Float,
    private val top: Float,
    private val paint: Paint,
    private val days: List<*>,
    private val chip: WeeklyStripChip,
    private val countsByDate: Map<LocalDate, Int>,
    private val colorEmpty: Color,
    private val colorLow: Color,
    private val colorMid: Color,
    private val colorHigh: Color,
    private val date: LocalDate,
    private val colorBorder: Color,
    private val colorText: Color,
    private val colorAccent: Color,
) : Function1<DrawScope, Unit> {
    override fun invoke(drawScope: DrawScope) {
        // The argument order must match drawHeatmapDay exactly, with the DrawScope passed last.
        drawHeatmapDay(
            index,
            left,
            top,
            paint,
            days,
            chip,
            countsByDate,
            colorEmpty,
            colorLow,
            colorMid,
            colorHigh,
            date,
            colorBorder,
            colorText,
            colorAccent,
            drawScope,
        )
    }
}
