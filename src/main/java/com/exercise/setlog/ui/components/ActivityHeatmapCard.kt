/*
 * Draws an activity card: a seven-row grid of day cells with one column per week, painted on a
 * single Canvas, and below it a horizontally scrolling strip of goal chips. The card sizes cells
 * from the available width and scrolls the grid in reverse so the newest week starts in view at
 * the right edge. One pointerInput maps a tap offset back to a week and row. Selection is owned by
 * the caller: the card reports a date or null through onSelectDate and a chip through
 * onChipSelected, and the selected chip recolours matching cells and dims the rest. Each frame
 * draws, in order, the cell fills, month labels, the selection or today outline, the grid outline
 * (stepped when the last week is partly in the future) and the month separator lines.
 */
package com.exercise.setlog.ui.components

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.ShowChart
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.exercise.setlog.data.model.RoutineWithItems
import com.exercise.setlog.domain.ActivityDayCell
import com.exercise.setlog.domain.ActivityHeatmapData
import com.exercise.setlog.domain.GoalModality
import com.exercise.setlog.domain.WeeklyGoalProgress
import com.exercise.setlog.domain.WeeklyStripChip
import com.exercise.setlog.ui.theme.AccentBlue
import com.exercise.setlog.ui.theme.AccentCyan
import com.exercise.setlog.ui.theme.AccentEmerald
import com.exercise.setlog.ui.theme.BgDark
import com.exercise.setlog.ui.theme.SurfaceDark
import com.exercise.setlog.ui.theme.SurfaceElevated
import com.exercise.setlog.ui.theme.SurfaceOutline
import com.exercise.setlog.ui.theme.TextPrimary
import com.exercise.setlog.ui.theme.TextSecondary
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.PI

/**
 * Fill for past cells with no activity. The progress bars in the chips reuse it as their empty
 * track colour.
 */
private val HeatmapEmptyColor = Color(0xFF1A2029)
/**
 * Fill for cells that have activity but do not match the selected chip's filter goal, so they fade
 * back while still showing that some activity happened.
 */
private val HeatmapDimmedActivityColor = Color(0xFF232B36)
private val HeatmapCellGap = 3.dp
private val HeatmapCellCorner = 3.dp
/**
 * Upper bound on a cell's side. It also sets how many full-size columns fit before the grid starts
 * to scroll.
 */
private val HeatmapMaxCellSize = 18.dp
private val ActivityCardInset = 12.dp
private val ActivityChipCorner = 10.dp
/**
 * The card corner is the chip corner plus the card padding, so the rounded children sit concentric
 * with the card edge. With the values here that is 10dp + 12dp = 22dp.
 */
private val ActivityCardCorner = ActivityChipCorner + ActivityCardInset

// ── Main card ─────────────────────────────────────────────────────────────────

@Composable
fun ActivityHeatmapCard(
    data: ActivityHeatmapData,
    stripChips: List<WeeklyStripChip>,
    routinesById: Map<String, RoutineWithItems> = emptyMap(),
    selectedDate: LocalDate?,
    onSelectDate: (LocalDate?) -> Unit,
    selectedChipId: String? = null,
    onChipSelected: (WeeklyStripChip) -> Unit = {},
    onAddGoalClick: () -> Unit = {},
    /** Set to null to hide the Progress chip. */
    onProgressClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(ActivityCardCorner)
    // Resolves the selected id to its chip. The result is null when no id is given or when no chip
    // in the list has that id; in that case the grid shows unfiltered colours and taps are not
    // filtered.
    val selectedChip = remember(stripChips, selectedChipId) {
        selectedChipId?.let { id -> stripChips.firstOrNull { it.id == id } }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(SurfaceDark)
            .border(1.dp, SurfaceOutline, shape)
            .padding(ActivityCardInset),
        verticalArrangement = Arrangement.spacedBy(ActivityCardInset),
    ) {
        val weekCount = data.weeks.size

        // With no weeks the grid and its fades are skipped, but the chip strip below is still
        // shown.
        if (weekCount > 0) {
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(ActivityChipCorner)),
            ) {
                // Counts how many maximum-size cells plus gaps fit across the width, with a floor
                // of 18. For example, 360dp / (18dp + 3dp) = 17.1, which becomes 17 and is then
                // raised to 18.
                val maxCols = (maxWidth.value / (HeatmapMaxCellSize + HeatmapCellGap).value)
                    .toInt()
                    .coerceAtLeast(18)
                // Number of columns that must fit in the viewport: the week count, capped by
                // maxCols and at least one.
                val columns = weekCount.coerceAtMost(maxCols).coerceAtLeast(1)
                // Cell side is the width left after one gap per column, split across the columns
                // and clamped to 4..18dp. For example, 360dp with 18 columns gives (360 - 54) / 18
                // = 17dp, while 10 weeks gives 33dp, which is clamped to 18dp.
                val cellSize = ((maxWidth - HeatmapCellGap * columns) / columns).coerceIn(4.dp, HeatmapMaxCellSize)
                // Seven rows, each taking one cell plus one gap. Half of each gap sits on either
                // side of a cell inside the canvas.
                val gridHeight = cellSize * 7 + HeatmapCellGap * 7
                // The width uses every week, not just the visible columns. When weekCount exceeds
                // columns the canvas is wider than the card and scrolls. The canvas later works
                // out the same cell size from this width: (gridWidth - gap * weeks) / weeks.
                val gridWidth = (cellSize + HeatmapCellGap) * weekCount
                val scrollState = rememberScrollState()

                Box(modifier = Modifier.fillMaxWidth()) {
                    // Reverse scrolling makes scroll value 0 show the end of the row, which is the
                    // last week. Scrolling increases the value and reveals earlier weeks toward
                    // the start. Arrangement.End right-aligns a grid that is narrower than the
                    // card.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(scrollState, reverseScrolling = true),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The lambda reads selectedChip and selectedDate from this composition.
                        // Taps are therefore judged against the filter and selection that the grid
                        // is currently drawing.
                        HeatmapGridCanvas(
                            weeks = data.weeks,
                            width = gridWidth,
                            height = gridHeight,
                            gap = HeatmapCellGap,
                            corner = HeatmapCellCorner,
                            selectedDate = selectedDate,
                            chip = selectedChip,
                            routinesById = routinesById,
                            onTapCell = { cell ->
                                val next = if (
                                    cell != null &&
                                    !cell.isFuture &&
                                    cell.hasAnyActivity &&
                                    (selectedChip == null || cell.matchesGoal(selectedChip.filterGoal, routinesById)) &&
                                    selectedDate != cell.date
                                ) {
                                    // A date is selected only if all of these hold: a cell was
                                    // hit, it is not in the future, it has activity, it matches
                                    // the chip filter when a chip is selected, and it is not
                                    // already the selected date.
                                    cell.date
                                } else {
                                    // Every other tap clears the selection. That covers a second
                                    // tap on the selected day, a tap on an empty, future or dimmed
                                    // cell, and a tap outside any cell.
                                    null
                                }
                                onSelectDate(next)
                            },
                        )
                    }

                    // With reverse scrolling, a value below maxValue means older weeks are still
                    // hidden at the start side. derivedStateOf makes readers recompose only when
                    // this boolean flips, not on every scrolled pixel.
                    val canScrollTowardPast by remember(scrollState) {
                        derivedStateOf { scrollState.maxValue > 0 && scrollState.value < scrollState.maxValue }
                    }
                    // A value above zero means the view has moved away from the newest week, so
                    // later weeks are hidden at the end side.
                    val canScrollTowardNow by remember(scrollState) {
                        derivedStateOf { scrollState.maxValue > 0 && scrollState.value > 0 }
                    }

                    // A 14dp fade at the start edge, from 72% card surface to transparent, hints
                    // at hidden past weeks. It only covers the grid's height.
                    if (canScrollTowardPast) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.CenterStart)
                                .width(14.dp)
                                .height(gridHeight)
                                .background(
                                    Brush.horizontalGradient(
                                        listOf(SurfaceDark.copy(alpha = 0.72f), Color.Transparent),
                                    ),
                                ),
                        )
                    }

                    // Mirror of the start fade, shown while the newest weeks are scrolled out of
                    // view at the end edge.
                    if (canScrollTowardNow) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .width(14.dp)
                                .height(gridHeight)
                                .background(
                                    Brush.horizontalGradient(
                                        listOf(Color.Transparent, SurfaceDark.copy(alpha = 0.72f)),
                                    ),
                                ),
                        )
                    }
                }
            }
        }

        // ── Goal chips row — always rendered ──
        WeeklyGoalsStrip(
            list             = stripChips,
            selectedChipId   = selectedChipId,
            onChipSelected   = onChipSelected,
            onAddGoalClick   = onAddGoalClick,
            onProgressClick  = onProgressClick,
        )
    }
}

// ── Canvas: all cells drawn in one Canvas ─────────────────────────────────────

@Composable
private fun HeatmapGridCanvas(
    weeks: List<List<ActivityDayCell>>,
    width: Dp,
    height: Dp,
    gap: Dp,
    corner: Dp,
    selectedDate: LocalDate?,
    chip: WeeklyStripChip?,
    routinesById: Map<String, RoutineWithItems>,
    onTapCell: (ActivityDayCell?) -> Unit,
) {
    // Each entry of weeks is one column, drawn top to bottom by its index within the week. The
    // canvas width passed in must have been sized for this same count, because both tapping and
    // drawing divide the width by it.
    val cols = weeks.size

    // Colors resolved outside DrawScope
    val futureColor          = SurfaceElevated.copy(alpha = 0.25f)
    // Outline colour for today's cell, drawn only when today is not also the selected date.
    val todayColor           = TextPrimary.copy(alpha = 0.65f)
    val selectedBorderColor  = Color.White
    val gridStrokeColor      = Color.White.copy(alpha = 0.22f)
    // When a chip is selected, its modality colour replaces the default accent. The soft and
    // strong shades below also become more opaque under a filter, so filtered cells stand out
    // against the dimmed ones.
    val accentCol            = chip?.modality?.let { modalityColor(it) } ?: AccentEmerald
    val activitySoftColor    = accentCol.copy(alpha = if (chip == null) 0.36f else 0.58f)
    val activityStrongColor  = accentCol.copy(alpha = if (chip == null) 0.68f else 0.80f)

    // The Paint is created once and kept across recompositions. Its text size is reset on every
    // draw and its colour for every label, so it holds no lasting per-cell state.
    val monthTextPaint = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
    }

    // Tap: single pointerInput wrapping the Canvas
    val tapModifier = Modifier
        .width(width)
        .height(height)
        .graphicsLayer()
        .pointerInput(weeks, chip, selectedDate, routinesById) {
            // The keys restart the tap detector when the weeks, chip, selection or routine map
            // change, so the handler never acts on stale captured values.
            detectTapGestures { offset ->
                if (cols <= 0) return@detectTapGestures
                val gapPx  = gap.toPx()
                // Here cs is the full stride of one cell plus one gap, worked out with the same
                // formula the drawing uses, and it applies to both axes. For example, 378px wide
                // with 18 columns and an 8px gap gives (378 - 144) / 18 + 8 = 21px.
                val cs     = (size.width - gapPx * cols) / cols + gapPx
                // Guards against a degenerate layout where the width is too small for the gaps,
                // which would otherwise make the division meaningless.
                if (cs <= 0f) return@detectTapGestures
                // Cells are drawn starting half a gap into each stride. Integer division by the
                // stride therefore splits every gap evenly between its two neighbouring cells.
                val col = (offset.x / cs).toInt()
                val row = (offset.y / cs).toInt()
                // A column or row outside the grid, or a row beyond a short week's length, yields
                // null, which the caller treats as clearing the selection.
                onTapCell(
                    if (col in 0 until cols && row in 0..6) weeks[col].getOrNull(row) else null
                )
            }
        }

    Canvas(modifier = tapModifier) {
        if (cols <= 0) return@Canvas

        val gapPx          = gap.toPx()
        val halfGap        = gapPx / 2f
        // Cell side in pixels, found the same way the card found it in dp.
        val cs             = (size.width - gapPx * cols) / cols
        val strideX        = cs + gapPx
        val strideY        = strideX
        // The cell corner is capped at 40% of the side, so very small cells keep a square-ish
        // shape instead of turning into circles.
        val cornerPx       = corner.toPx().coerceAtMost(cs * 0.4f)
        // The outline corner follows the chip corner, capped at 65% of a stride so it cannot pass
        // the first cell on narrow grids.
        val borderCornerPx = ActivityChipCorner.toPx().coerceAtMost(strideX * 0.65f)
        // The four corner cells use the outline radius minus half a gap, so their rounding stays
        // concentric with the outline. The result is clamped between the normal cell corner and
        // 58% of the side. At 3x density with 17dp cells: 30 - 4.5 = 25.5px, which lies inside [9,
        // 29.58], so it is kept.
        val innerCornerPx  = (borderCornerPx - halfGap).coerceIn(cornerPx, cs * 0.58f)
        val cornerR        = CornerRadius(cornerPx)
        val innerCornerR   = CornerRadius(innerCornerPx)
        val selectedStroke = 1.5.dp.toPx()
        val todayStroke    = 1.2.dp.toPx()
        val gridStroke     = 1.dp.toPx()
        // Shifting the outline inward by half its stroke keeps the 1dp line wholly inside the
        // canvas instead of clipping its outer half.
        val gridInset      = gridStroke / 2f
        val cellSz         = Size(cs, cs)
        // One Path is reset and refilled for every rounded corner cell and outline, instead of
        // allocating a new path per cell.
        val roundedPath    = Path()

        // Label size is 54% of the cell side, with an 8px floor so labels on tiny cells stay
        // readable.
        monthTextPaint.textSize = (cs * 0.54f).coerceAtLeast(8f)
        // Ascent is negative and descent positive, so half their sum, negated, is the baseline
        // shift that centres the glyphs vertically on a given y.
        val monthTextBaseline = -(monthTextPaint.ascent() + monthTextPaint.descent()) / 2f
        // The top-left cell gets a month label when it is in the past and its day is 2 to 24. This
        // names the month for a grid that starts mid-month. Day 1 is covered by the general
        // first-of-month rule below.
        val shouldDrawFirstCellLabel = weeks.firstOrNull()?.firstOrNull()?.let { firstCell ->
            !firstCell.isFuture && firstCell.date.dayOfMonth in 2..24
        } == true

        for (col in 0 until cols) {
            val week = weeks[col]
            // Cells start half a gap in from the stride boundary, which leaves the boundaries, and
            // the separator lines drawn on them, in the middle of each gap.
            val x    = halfGap + col * strideX
            for (row in week.indices) {
                val cell = week[row]
                val y    = halfGap + row * strideY
                val tl   = Offset(x, y)

                // Only the four corners of the full seven-row grid count. A week shorter than
                // seven cells never reaches index 6, so its bottom corner keeps the plain shape.
                val isOuterCorner = (col == 0 || col == cols - 1) && (row == 0 || row == 6)
                // Fill precedence: future, then no activity, then filtered out, then intensity.
                // Intensity 3 gets the full accent, 2 the strong shade, and any other value the
                // soft shade.
                val cellColor = if (cell.isFuture) {
                    futureColor
                } else if (!cell.hasAnyActivity) {
                    HeatmapEmptyColor
                } else {
                    val isDimmedByFilter = chip != null &&
                            !cell.matchesGoal(chip.filterGoal, routinesById)
                    if (isDimmedByFilter) {
                        HeatmapDimmedActivityColor
                    } else {
                        when (cell.durationIntensity) {
                            3 -> accentCol
                            2 -> activityStrongColor
                            else -> activitySoftColor
                        }
                    }
                }

                // Corner cells use a RoundRect whose corner facing the grid corner takes the
                // larger inner radius. The other three corners keep the cell radius.
                if (isOuterCorner) {
                    roundedPath.reset()
                    roundedPath.addRoundRect(
                        roundedCellRect(
                            outerCornerPx = cornerPx,
                            innerCornerPx = innerCornerPx,
                            columnCount = cols,
                            column = col,
                            row = row,
                            left = x,
                            top = y,
                            width = cs,
                            height = cs,
                        ),
                    )
                    drawPath(path = roundedPath, color = cellColor)
                } else {
                    drawRoundRect(
                        color = cellColor,
                        topLeft = tl,
                        size = cellSz,
                        cornerRadius = cornerR,
                    )
                }

                // Labels go on the first day of each month, plus the optional top-left label.
                // Future cells are never labelled.
                if (
                    !cell.isFuture &&
                        (cell.date.dayOfMonth == 1 || (col == 0 && row == 0 && shouldDrawFirstCellLabel))
                ) {
                    // The narrow form gives a very short month name in the device locale, for
                    // example a single letter in English.
                    val monthLabel = cell.date.month.getDisplayName(TextStyle.NARROW, Locale.getDefault())
                    val isDimmedByFilter = chip != null &&
                        !cell.matchesGoal(chip.filterGoal, routinesById)
                    // Label colour contrasts with the fill under it: dark on the two stronger
                    // intensity shades, full text colour on soft activity, and faded text on empty
                    // or dimmed cells.
                    monthTextPaint.color = when {
                        !cell.hasAnyActivity -> TextPrimary.copy(alpha = 0.62f).toArgb()
                        isDimmedByFilter -> TextPrimary.copy(alpha = 0.62f).toArgb()
                        cell.durationIntensity >= 2 -> BgDark.toArgb()
                        else -> TextPrimary.toArgb()
                    }
                    // Drawing goes through the Android canvas with the remembered Paint. Because
                    // the paint's alignment is CENTER, the x passed here is the cell's horizontal
                    // centre.
                    drawIntoCanvas { composeCanvas ->
                        composeCanvas.nativeCanvas.drawText(
                            monthLabel,
                            x + cs / 2f,
                            y + cs / 2f + monthTextBaseline,
                            monthTextPaint,
                        )
                    }
                }

                when {
                    // The selection outline takes precedence. When today is also the selected
                    // date, only the white selection outline is drawn.
                    selectedDate != null && cell.date == selectedDate -> {
                        val inset = selectedStroke / 2f
                        // A stroke is centred on its path, so the rectangle is moved in by half
                        // the stroke and shrunk by the whole stroke to keep the outline inside the
                        // cell. For example, a 51px cell with a 4.5px stroke gets a 2.25px inset
                        // and a 46.5px side.
                        val strokeSize = (cs - selectedStroke).coerceAtLeast(1f)
                        if (isOuterCorner) {
                            roundedPath.reset()
                            roundedPath.addRoundRect(
                                roundedCellRect(
                                    outerCornerPx = cornerPx,
                                    innerCornerPx = innerCornerPx,
                                    columnCount = cols,
                                    column = col,
                                    row = row,
                                    left = x + inset,
                                    top = y + inset,
                                    width = strokeSize,
                                    height = strokeSize,
                                    inset = inset,
                                ),
                            )
                            drawPath(
                                path = roundedPath,
                                color = selectedBorderColor,
                                style = Stroke(width = selectedStroke),
                            )
                        } else {
                            drawRoundRect(
                                color        = selectedBorderColor,
                                topLeft      = Offset(x + inset, y + inset),
                                size         = Size(strokeSize, strokeSize),
                                cornerRadius = cornerR,
                                style        = Stroke(width = selectedStroke),
                            )
                        }
                    }
                    // Today's outline is thinner and softer than the selection outline. It uses
                    // the same inset-and-shrink rule and the same corner shapes.
                    cell.isToday -> {
                        val inset = todayStroke / 2f
                        val strokeSize = (cs - todayStroke).coerceAtLeast(1f)
                        if (isOuterCorner) {
                            roundedPath.reset()
                            roundedPath.addRoundRect(
                                roundedCellRect(
                                    outerCornerPx = cornerPx,
                                    innerCornerPx = innerCornerPx,
                                    columnCount = cols,
                                    column = col,
                                    row = row,
                                    left = x + inset,
                                    top = y + inset,
                                    width = strokeSize,
                                    height = strokeSize,
                                    inset = inset,
                                ),
                            )
                            drawPath(
                                path = roundedPath,
                                color = todayColor,
                                style = Stroke(width = todayStroke),
                            )
                        } else {
                            drawRoundRect(
                                color        = todayColor,
                                topLeft      = Offset(x + inset, y + inset),
                                size         = Size(strokeSize, strokeSize),
                                cornerRadius = cornerR,
                                style        = Stroke(width = todayStroke),
                            )
                        }
                    }
                }
            }
        }

        // Grid outline and month grouping paths
        val gridRight  = cols * strideX - gridInset
        val gridBottom = 7 * strideY - gridInset
        // The last week's shape decides whether the outline needs a step. If no weeks exist, the
        // index defaults to 6, which means a full rectangle.
        val lastWeek   = weeks.lastOrNull()
        // This is the index of the last past cell in the final week, or -1 when every cell there
        // is in the future.
        val maxFilledRow = lastWeek?.indexOfLast { !it.isFuture } ?: 6
        // Only an index of 0 to 5 means the last column is partly filled. Its drawn bottom is then
        // that many strides plus one: a last past cell at index 3 gives 4 * stride.
        val partialBottom = if (maxFilledRow in 0..5) (maxFilledRow + 1) * strideY else gridBottom
        val basePath = Path()
        // Angles are passed in radians and converted to degrees for arcTo. With forceMoveTo set to
        // false, each arc joins the current point with a straight segment, so the outline stays
        // one continuous contour.
        fun appendRoundedCorner(
            path: Path,
            center: Offset,
            startAngle: Float,
            sweepAngle: Float,
            radius: Float,
        ) {
            val pi = PI.toFloat()
            path.arcTo(
                rect              = Rect(center.x - radius, center.y - radius, center.x + radius, center.y + radius),
                startAngleDegrees = startAngle * 180f / pi,
                sweepAngleDegrees = sweepAngle * 180f / pi,
                forceMoveTo       = false,
            )
        }

        val pi = PI.toFloat()
        val lastColX    = (cols - 1) * strideX
        // Radius for the step's bends: the cell corner plus half a gap, so it wraps the cell
        // rounding. It is capped at 45% of a stride so two bends fit within one column.
        val stepRadius  = (cornerPx + halfGap).coerceAtMost(strideX * 0.45f)

        // The stepped outline is traced clockwise: top edge, top-right bend, right edge down to
        // the partial bottom, a convex bend, left along the partial bottom, a concave bend down
        // into the last column's left edge, a convex bend onto the full bottom, then the
        // bottom-left and top-left bends back to the start.
        if (maxFilledRow in 0..5) {
            // The top-right radius must leave room above the step's first bend, so it is capped at
            // the partial height minus the inset and stepRadius. The cap is never allowed below
            // stepRadius, which keeps a one-row partial week from producing a radius smaller than
            // the step's own bends.
            val outerRadius    = borderCornerPx.coerceAtMost((partialBottom - gridInset - stepRadius).coerceAtLeast(stepRadius))
            val gridRadius     = borderCornerPx
            // The values below are the x or y tangent points where each straight segment ends and
            // its arc begins.
            val topLeft        = gridInset + gridRadius
            val topRight       = gridRight - outerRadius
            val stepRightInner = gridRight - stepRadius
            val stepBottomInner = partialBottom - stepRadius
            val stepLeftInner  = lastColX + stepRadius
            val stepLeftBottomInner = gridBottom - stepRadius
            val bottomLeft     = gridInset + gridRadius

            basePath.moveTo(topLeft, gridInset)
            basePath.lineTo(topRight, gridInset)
            appendRoundedCorner(
                path = basePath, center = Offset(topRight, gridInset + outerRadius),
                startAngle = -pi / 2f, sweepAngle = pi / 2f, radius = outerRadius,
            )
            // Right-side step
            basePath.lineTo(gridRight, stepBottomInner)
            appendRoundedCorner(
                path = basePath, center = Offset(stepRightInner, stepBottomInner),
                startAngle = 0f, sweepAngle = pi / 2f, radius = stepRadius,
            )
            basePath.lineTo(stepLeftInner, partialBottom)
            // This arc sweeps a negative angle, turning counter-clockwise. That gives the inward
            // notch where the shorter last column meets the full-height columns.
            appendRoundedCorner(
                path = basePath, center = Offset(stepLeftInner, partialBottom + stepRadius),
                startAngle = -pi / 2f, sweepAngle = -pi / 2f, radius = stepRadius,
            )
            basePath.lineTo(lastColX, stepLeftBottomInner)
            appendRoundedCorner(
                path = basePath, center = Offset(lastColX - stepRadius, stepLeftBottomInner),
                startAngle = 0f, sweepAngle = pi / 2f, radius = stepRadius,
            )
            basePath.lineTo(bottomLeft, gridBottom)
            appendRoundedCorner(
                path = basePath, center = Offset(bottomLeft, gridBottom - gridRadius),
                startAngle = pi / 2f, sweepAngle = pi / 2f, radius = gridRadius,
            )
            basePath.lineTo(gridInset, topLeft)
            appendRoundedCorner(
                path = basePath, center = Offset(gridInset + gridRadius, topLeft),
                startAngle = pi, sweepAngle = pi / 2f, radius = gridRadius,
            )
            basePath.close()
        } else {
            // A full rectangle is used when the last week is complete, when it lies entirely in
            // the future, or when there are no weeks.
            basePath.addRoundRect(
                RoundRect(
                    left         = gridInset,
                    top          = gridInset,
                    right        = gridRight,
                    bottom       = gridBottom,
                    cornerRadius = CornerRadius(borderCornerPx),
                ),
            )
        }

        drawPath(
            path  = basePath,
            color = gridStrokeColor,
            style = Stroke(
                width   = gridStroke,
                cap     = StrokeCap.Round,
                join    = StrokeJoin.Round,
            ),
        )

        // The corner effect rounds the sharp bends of each month separator polyline with the same
        // radius as the cells. This keeps the separators visually in line with the cell shapes.
        val gridCornerEffect     = PathEffect.cornerPathEffect(cornerPx)
        val gridStrokeCornerPath = Stroke(
            width       = gridStroke,
            cap         = StrokeCap.Round,
            join        = StrokeJoin.Round,
            pathEffect  = gridCornerEffect,
        )
        val reusableCellPath = Path()

        // Each past first-of-month cell, except the top-left one, gets a separator tracing the
        // boundary between the earlier month and the new one: down the left side of the cell's
        // column from its row, along the cell's top, and up the right side to the top edge.
        for (col in 0 until cols) {
            val week = weeks[col]
            for (row in week.indices) {
                val cell = week[row]
                if (cell.isFuture || cell.date.dayOfMonth != 1) continue
                if (col == 0 && row == 0) continue
                val cellLeft  = col * strideX
                // The right edge is capped at the outline's right line, so the last column's
                // separator never passes beyond the stroke.
                val cellRight = ((col + 1) * strideX).coerceAtMost(gridRight)
                val cellTop   = row * strideY
                // In a partly filled last column the separator stops at the partial bottom,
                // matching the stepped outline instead of running into the empty future area.
                val wrapBottom = if (col == cols - 1 && maxFilledRow in 0..5) partialBottom else gridBottom
                reusableCellPath.reset()
                when {
                    // A month that starts in the first row is bounded by a single vertical line
                    // down the column's left side.
                    row == 0 -> {
                        reusableCellPath.moveTo(cellLeft, gridInset)
                        reusableCellPath.lineTo(cellLeft, wrapBottom)
                    }
                    // The first column has no earlier column to the left, so only the part above
                    // the cell is drawn: down the right side, then left along the cell's top to
                    // the grid edge.
                    col == 0 -> {
                        reusableCellPath.moveTo(cellRight, gridInset)
                        reusableCellPath.lineTo(cellRight, cellTop)
                        reusableCellPath.lineTo(gridInset, cellTop)
                    }
                    // The last column has no later column, so the line starts at the outline's
                    // right edge, runs along the cell's top and then down the left side.
                    col == cols - 1 -> {
                        reusableCellPath.moveTo(gridRight, cellTop)
                        reusableCellPath.lineTo(cellLeft, cellTop)
                        reusableCellPath.lineTo(cellLeft, wrapBottom)
                    }
                    else -> {
                        // General case: down from the top along the right edge to the cell's top,
                        // left across it, then down the left edge to the bottom, giving a full
                        // step between the two months.
                        reusableCellPath.moveTo(cellRight, gridInset)
                        reusableCellPath.lineTo(cellRight, cellTop)
                        reusableCellPath.lineTo(cellLeft, cellTop)
                        reusableCellPath.lineTo(cellLeft, gridBottom)
                    }
                }
                drawPath(path = reusableCellPath, color = gridStrokeColor, style = gridStrokeCornerPath)
            }
        }
    }
}

private fun roundedCellRect(
    outerCornerPx: Float,
    innerCornerPx: Float,
    columnCount: Int,
    column: Int,
    row: Int,
    left: Float,
    top: Float,
    width: Float,
    height: Float,
    inset: Float = 0f,
): RoundRect {
    // The inset is subtracted so a stroked outline, which is moved in by the same inset, keeps its
    // corners concentric with the fill. The radius has a floor of 1px.
    val outer = CornerRadius((outerCornerPx - inset).coerceAtLeast(1f))
    // The inner radius is never allowed below the outer one, so the corner facing the grid corner
    // is always at least as round as the others.
    val inner = CornerRadius((innerCornerPx - inset).coerceAtLeast(outer.x))
    // Each corner takes the inner radius only when that corner touches the matching corner of the
    // seven-row grid. Row 6 is treated as the bottom row.
    val topLeft     = if (column == 0                && row == 0) inner else outer
    val topRight    = if (column == columnCount - 1  && row == 0) inner else outer
    val bottomLeft  = if (column == 0                && row == 6) inner else outer
    val bottomRight = if (column == columnCount - 1  && row == 6) inner else outer
    return RoundRect(
        left                    = left,
        top                     = top,
        right                   = left + width,
        bottom                  = top  + height,
        topLeftCornerRadius     = topLeft,
        topRightCornerRadius    = topRight,
        bottomRightCornerRadius = bottomRight,
        bottomLeftCornerRadius  = bottomLeft,
    )
}

// ── Goal chips / Add Goal fallback ────────────────────────────────────────────

@Composable
private fun WeeklyGoalsStrip(
    list: List<WeeklyStripChip>,
    selectedChipId: String?,
    onChipSelected: (WeeklyStripChip) -> Unit,
    onAddGoalClick: () -> Unit,
    onProgressClick: (() -> Unit)?,
) {
    val shape = RoundedCornerShape(ActivityChipCorner)
    // The full-width "Add weekly goal" button replaces the strip only when there are no chips and
    // no Progress chip. In every other case the scrolling row below is shown.
    if (list.isEmpty() && onProgressClick == null) {
        Row(
            modifier = Modifier
                .height(44.dp)
                .fillMaxWidth()
                .clip(shape)
                .background(SurfaceElevated.copy(alpha = 0.45f))
                .border(1.dp, SurfaceOutline.copy(alpha = 0.7f), shape)
                .clickable(onClick = onAddGoalClick),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment    = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.Add, null, modifier = Modifier.size(15.dp), tint = TextSecondary)
            Spacer(Modifier.width(5.dp))
            Text("Add weekly goal", color = TextSecondary, style = MaterialTheme.typography.labelMedium)
        }
        return
    }

    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape),
        horizontalArrangement  = Arrangement.spacedBy(8.dp),
        verticalAlignment      = Alignment.CenterVertically,
    ) {
        // Progress chip first
        if (onProgressClick != null) {
            // Fixed string keys keep the Progress and Add chips stable while goal chips change.
            // Goal chips use their ids as keys, and LazyRow requires all keys in one list to be
            // distinct.
            item(key = "progress_nav_chip") {
                ProgressNavChip(onClick = onProgressClick)
            }
        }

        items(list, key = { it.id }) { chip ->
            val selected = chip.id == selectedChipId
            val progress = chip.goalProgress
            // A chip with goal progress shows a progress chip, and any other chip shows a summary
            // chip. Both kinds select on tap and call the add-goal handler on long press.
            if (progress != null) {
                WeeklyGoalChip(
                    progress    = progress,
                    selected    = selected,
                    onClick     = { onChipSelected(chip) },
                    onLongClick = onAddGoalClick,
                )
            } else {
                PassiveSummaryChip(
                    chip        = chip,
                    selected    = selected,
                    onClick     = { onChipSelected(chip) },
                    onLongClick = onAddGoalClick,
                )
            }
        }
        // The inline add chip is always the last item, so a goal can be added even when goal chips
        // are present.
        item(key = "add_goal_chip") {
            InlineAddGoalChip(onClick = onAddGoalClick)
        }
    }
}

// ── Progress navigation chip ───────────────────────────────────────────────────

/**
 * Chip shown first in the weekly strip when a progress handler is set.
 * Tapping it calls [onClick].
 */
@Composable
internal fun ProgressNavChip(onClick: () -> Unit) {
    val shape = RoundedCornerShape(ActivityChipCorner)
    // The chip has the same 44dp height and corner as the goal chips, so the row lines up.
    Row(
        modifier = Modifier
            .height(44.dp)
            .clip(shape)
            .background(SurfaceElevated.copy(alpha = 0.75f))
            .border(1.dp, SurfaceOutline, shape)
            .clickable(onClick = onClick)
            .padding(start = 11.dp, end = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment     = Alignment.CenterVertically,
    ) {
        // The icons carry no content description because the "Progress" text already names the
        // chip.
        Icon(
            Icons.AutoMirrored.Filled.ShowChart,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint     = AccentEmerald,
        )
        Text(
            "Progress",
            color      = TextPrimary,
            style      = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.SemiBold,
        )
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint     = TextSecondary.copy(alpha = 0.75f),
        )
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun PassiveSummaryChip(
    chip: WeeklyStripChip,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val accentCol    = chip.modality.let { modalityColor(it) }
    val chipShape    = RoundedCornerShape(ActivityChipCorner)
    // A selected chip gets a faint accent fill, a 1.5dp accent border and accent-coloured text. An
    // unselected chip uses neutral surface and outline colours.
    val fillColor    = if (selected) accentCol.copy(alpha = 0.14f) else SurfaceElevated.copy(alpha = 0.5f)
    val borderColor  = if (selected) accentCol else SurfaceOutline.copy(alpha = 0.7f)
    val borderWidth  = if (selected) 1.5.dp else 1.dp
    val primaryText  = if (selected) accentCol else TextPrimary
    val secondaryTxt = if (selected) accentCol else TextSecondary

    // The fixed 120x44dp size keeps summary chips the same width whatever their text, with long
    // text cut off by ellipsis.
    Column(
        modifier = modifier
            .width(120.dp)
            .height(44.dp)
            .clip(chipShape)
            .background(fillColor)
            .border(width = borderWidth, color = borderColor, shape = chipShape)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 11.dp, vertical = 6.dp),
        verticalArrangement   = Arrangement.SpaceBetween,
        horizontalAlignment   = Alignment.Start,
    ) {
        Row(
            modifier              = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment     = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the dot and label whatever width the count text leaves, so the label
            // ellipsizes while the count stays fully visible.
            Row(
                modifier              = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment     = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(6.dp)
                        .clip(CircleShape)
                        .background(accentCol.copy(alpha = if (selected) 1f else 0.75f)),
                )
                Text(
                    text       = chip.label,
                    color      = primaryText,
                    style      = MaterialTheme.typography.bodySmall,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                    overflow   = TextOverflow.Ellipsis,
                    maxLines   = 1,
                )
            }
            Text(
                text     = chip.summaryCountText,
                color    = secondaryTxt,
                style    = MaterialTheme.typography.labelSmall,
                maxLines = 1,
            )
        }
        // The detail line stays secondary-coloured even when selected, so only the label and count
        // take the accent.
        Text(
            text     = chip.summaryDetailText,
            color    = TextSecondary,
            style    = MaterialTheme.typography.labelSmall,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

@Composable
internal fun InlineAddGoalChip(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val chipShape = RoundedCornerShape(ActivityChipCorner)
    // The add chip uses the same faint fill and outline as the empty-state button, shrunk to fit
    // its content inside the row.
    Row(
        modifier = modifier
            .height(44.dp)
            .clip(chipShape)
            .background(SurfaceElevated.copy(alpha = 0.45f))
            .border(1.dp, SurfaceOutline.copy(alpha = 0.7f), chipShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment     = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.Add, null, modifier = Modifier.size(15.dp), tint = TextSecondary)
        Spacer(Modifier.width(4.dp))
        Text("Goal", color = TextSecondary, style = MaterialTheme.typography.labelMedium, maxLines = 1)
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun WeeklyGoalChip(
    progress: WeeklyGoalProgress,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val accentCol  = modalityColor(progress.modality)
    val chipShape  = RoundedCornerShape(ActivityChipCorner)
    val fillColor  = if (selected) accentCol.copy(alpha = 0.14f) else SurfaceElevated.copy(alpha = 0.65f)
    // Border precedence: selected uses the full accent, a met goal a 35% accent, and anything else
    // the neutral outline.
    val borderCol  = when {
        selected       -> accentCol
        progress.isMet -> accentCol.copy(alpha = 0.35f)
        else           -> SurfaceOutline.copy(alpha = 0.8f)
    }
    val borderW = if (selected) 1.5.dp else 1.dp

    Column(
        modifier = modifier
            .width(136.dp)
            .height(44.dp)
            .clip(chipShape)
            .background(fillColor)
            .border(width = borderW, color = borderCol, shape = chipShape)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 11.dp, vertical = 7.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        // Top row: label and status text
        Row(
            modifier              = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment     = Alignment.CenterVertically,
        ) {
            // The label takes the remaining width minus 6dp, so it ellipsizes before it can crowd
            // the status text.
            Text(
                text       = progress.goal.label,
                modifier   = Modifier.weight(1f).padding(end = 6.dp),
                color      = if (selected) accentCol else TextPrimary,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                overflow   = TextOverflow.Ellipsis,
                maxLines   = 1,
                style      = MaterialTheme.typography.bodySmall,
            )
            // The status text turns accent-coloured once the goal is met or the chip is selected.
            Text(
                text     = progress.statusText,
                color    = if (progress.isMet || selected) accentCol else TextSecondary,
                style    = MaterialTheme.typography.labelSmall,
                maxLines = 1,
            )
        }
        // Progress bar
        val discreteTarget = progress.discreteTarget
        // A segmented bar is shown only for a discrete goal whose target is 1 to 7. Continuous
        // goals and out-of-range targets use a single proportional bar.
        if (progress.isContinuous || discreteTarget <= 0 || discreteTarget > 7) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.5.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(HeatmapEmptyColor),
            ) {
                // The filled part is drawn only for a fraction above zero. Its width is that share
                // of the track: 0.5 fills half.
                if (progress.continuousFraction > 0f) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(progress.continuousFraction)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(999.dp))
                            .background(accentCol),
                    )
                }
            }
        } else {
            Row(
                modifier              = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment     = Alignment.Top,
            ) {
                // One segment is drawn per unit of target, and segments with an index below the
                // current count are filled. For example, target 3 with current 2 gives two accent
                // segments and one empty one.
                repeat(discreteTarget) { dayIdx ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(4.5.dp)
                            .clip(RoundedCornerShape(999.dp))
                            .background(if (dayIdx < progress.discreteCurrent) accentCol else HeatmapEmptyColor),
                    )
                }
            }
        }
    }
}

// ── Shared helpers ─────────────────────────────────────────────────────────────

private fun modalityColor(modality: GoalModality): Color = when (modality) {
    // Maps each modality to its accent colour. The same mapping colours the grid cells when a chip
    // is selected, so the grid and its chip match.
    GoalModality.LIFT -> AccentEmerald
    GoalModality.RUN  -> AccentBlue
    GoalModality.SWIM -> AccentCyan
}
