/*
 * Builds the progress screen, with a lifting tab and a running tab picked by a toggle in the
 * header. ProgressScreen collects sessions, exercises and run records from the view model and
 * holds all filter state: modality, range, gym, muscle group, search text and sort order. It
 * recomputes summaries through ProgressAnalyticsEngine only when their inputs change, and the
 * range is shared by both tabs. The lifting tab filters and sorts the engine's lift rows locally
 * and lists them under a muscle-heat body map. The running tab shows KPI tiles, weekly mileage
 * bars, a pace line chart and personal bests, while the shared helpers at the end supply a search
 * box, a chart card frame and a tappable, draggable line chart whose selection its caller owns.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.domain.LiftProgressRow
import com.exercise.setlog.domain.MuscleGroup
import com.exercise.setlog.domain.ProgressAnalyticsEngine
import com.exercise.setlog.domain.ProgressRange
import com.exercise.setlog.domain.RunningProgressSummary
import com.exercise.setlog.ui.components.MiniSparkline
import com.exercise.setlog.ui.theme.AccentAmber
import com.exercise.setlog.ui.theme.AccentEmerald
import com.exercise.setlog.ui.theme.BgDark
import com.exercise.setlog.ui.theme.AccentCyan
import com.exercise.setlog.ui.theme.SurfaceDark
import com.exercise.setlog.ui.theme.SurfaceElevated
import com.exercise.setlog.ui.theme.SurfaceLower
import com.exercise.setlog.ui.theme.SurfaceOutline
import com.exercise.setlog.ui.theme.TextPrimary
import com.exercise.setlog.ui.theme.TextSecondary
import com.exercise.setlog.ui.viewmodel.SetLogViewModel
import java.time.format.DateTimeFormatter
import java.util.Locale
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Info
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import com.exercise.setlog.ui.components.AnatomicalBodyMap
import kotlin.math.roundToInt

/**
 * Root composable of the screen. onOpenExercise receives the exercise of a tapped lift card, and
 * onOpenRunDetail receives the runId of a tapped personal-best row.
 */
@Composable
fun ProgressScreen(
    viewModel: SetLogViewModel,
    onBack: () -> Unit,
    onOpenExercise: (ExerciseEntity) -> Unit,
    onOpenRunDetail: (String) -> Unit
) {
    // Each view-model stream is read as Compose state, so a new emission recomposes the screen
    // and, through the remember keys below, recomputes only the summaries that depend on it.
    val sessions by viewModel.allSessions.collectAsState()
    val exercises by viewModel.exercises.collectAsState()
    val runRecords by viewModel.runRecords.collectAsState()
    // Every piece of UI state here uses remember, not rememberSaveable, so it survives
    // recomposition but resets to these defaults when the screen is recreated.
    var modality by remember { mutableStateOf(ProgressModality.LIFTING) }
    // The MutableState object is kept in its own variable, besides the delegated range, so the
    // lifting KPI item can be handed the state itself rather than just its current value.
    val rangeState = remember { mutableStateOf(ProgressRange.DAYS_90) }
    var range by rangeState
    // null means every gym; any other value is passed to the engine as its gymFilter.
    var selectedGym by remember { mutableStateOf<String?>(null) }
    // null means no muscle filter. It is set by tapping the body map and applied locally in
    // filteredLiftRows.
    var selectedGroup by remember { mutableStateOf<MuscleGroup?>(null) }
    var query by remember { mutableStateOf("") }
    var sortMode by remember { mutableStateOf(LiftSortMode.MOST_LOGGED) }

    // Rebuilt only when sessions, exercises, range or gym change. Gym filtering happens inside the
    // engine, while muscle group, search and sort are applied afterwards on its rows, so typing a
    // query never reruns this.
    val liftingSummary = remember(sessions, exercises, range, selectedGym) {
        ProgressAnalyticsEngine.buildLiftingProgress(
            sessions = sessions,
            exercises = exercises,
            range = range,
            gymFilter = selectedGym
        )
    }
    // The running summary depends only on run records and range; the gym and muscle filters have
    // no effect on it.
    val runSummary = remember(runRecords, range) {
        ProgressAnalyticsEngine.buildRunningProgress(runRecords, range)
    }

    // Turns each muscle's set count into its share of the largest count. For example, {A: 12, B:
    // 6, C: 0} gives max 12, so the shares are 1.0, 0.5 and 0.0. An empty map gives an empty
    // result. An all-zero map has its max raised to 1, so it yields zeros instead of dividing by
    // zero.
    val muscleProgress = remember(liftingSummary.muscleSetCounts) {
        val maxValue = (liftingSummary.muscleSetCounts.values.maxOrNull() ?: 1).coerceAtLeast(1).toFloat()
        liftingSummary.muscleSetCounts.mapValues { (_, value) -> (value / maxValue).coerceIn(0f, 1f) }
    }
    // Recomputed when the rows, muscle group, query or sort mode change. The steps are filter
    // first, then sort.
    val filteredLiftRows = remember(liftingSummary.liftRows, selectedGroup, query, sortMode) {
        // Trimmed and lowercased with Locale.US, so matching ignores surrounding spaces and case,
        // and does not change with the device language. The query "  Press " becomes "press".
        val normalized = query.trim().lowercase(Locale.US)
        val filtered = liftingSummary.liftRows.filter { row ->
            val groupMatch = selectedGroup == null || selectedGroup in row.primaryMuscles
            // An empty query matches everything; otherwise a row matches when the text is a
            // substring of the exercise name or of any primary muscle's common name, so "press"
            // matches an exercise named "Bench Press".
            val queryMatch = normalized.isEmpty() ||
                row.exercise.name.lowercase(Locale.US).contains(normalized) ||
                row.primaryMuscles.any { group -> group.commonName.lowercase(Locale.US).contains(normalized) }
            // Both conditions must hold, so the group chip and the search text narrow the list
            // together.
            groupMatch && queryMatch
        }
        // The sorts used are stable, so rows that tie on every listed key keep the order the
        // engine produced.
        when (sortMode) {
            // Most sessions first; ties go to the lift with the later lastUsedAt.
            LiftSortMode.MOST_LOGGED -> filtered.sortedWith(
                compareByDescending<LiftProgressRow> { it.sessionCount }.thenByDescending { it.lastUsedAt }
            )
            // Largest deltaNumeric first, with session count breaking ties between equal gains.
            LiftSortMode.GAINS -> filtered.sortedWith(
                compareByDescending<LiftProgressRow> { it.deltaNumeric }.thenByDescending { it.sessionCount }
            )
            // Ordered by lastUsedAt alone, newest first.
            LiftSortMode.RECENT -> filtered.sortedByDescending { it.lastUsedAt }
        }
    }

    // The layout is a header, then a horizontally scrolling filter row, then the tab body, which
    // takes the remaining height through weight(1f).
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BgDark)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        // Back button, title and modality toggle sit on one row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 6.dp, end = 16.dp, top = 8.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                    tint = TextPrimary
                )
            }
            // weight(1f) on the title pushes the modality toggle to the right edge.
            Text(
                text = "Progress",
                style = MaterialTheme.typography.titleLarge,
                color = TextPrimary,
                modifier = Modifier.weight(1f)
            )

            // Modality toggle
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(SurfaceDark)
                    .border(1.dp, SurfaceOutline, RoundedCornerShape(10.dp))
                    .padding(2.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // One pill per ProgressModality entry, in declaration order. Switching tabs
                // changes only modality, so the range and the lifting filters are kept when the
                // user comes back.
                ProgressModality.entries.forEach { tab ->
                    val isSelected = modality == tab
                    // An unselected pill gets a fully transparent background, so only the selected
                    // one shows the elevated surface.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (isSelected) SurfaceElevated else BgDark.copy(alpha = 0f))
                            .clickable { modality = tab }
                            .padding(horizontal = 12.dp, vertical = 6.dp)
                    ) {
                        Text(
                            text = tab.label,
                            style = MaterialTheme.typography.labelMedium,
                            color = if (isSelected) TextPrimary else TextSecondary,
                            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium
                        )
                    }
                }
            }
        }

        // Shared filter row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Range chips act as radio buttons: tapping the selected chip leaves it selected,
            // because there is no empty range.
            ProgressRange.entries.forEach { item ->
                HubFilterChip(
                    label = item.label,
                    selected = range == item
                ) {
                    // Changing the range changes a key of both summary remembers, so both
                    // summaries are rebuilt.
                    range = item
                }
            }

            // Gym chips appear only on the lifting tab, and only when the summary lists more than
            // one gym; with one gym there is nothing to choose.
            if (modality == ProgressModality.LIFTING && liftingSummary.availableGyms.size > 1) {
                // A small gap sets the gym chips apart from the range chips.
                Spacer(modifier = Modifier.width(4.dp))
                // "All Gyms" shows as selected whenever no gym is picked, and tapping it clears
                // the gym filter.
                HubFilterChip(
                    label = "All Gyms",
                    selected = selectedGym == null
                ) {
                    selectedGym = null
                }
                // One chip per gym, in the order the summary lists them.
                liftingSummary.availableGyms.forEach { gym ->
                    HubFilterChip(
                        label = gym,
                        selected = selectedGym == gym
                    ) {
                        // Tapping the gym that is already selected clears it, the same as tapping
                        // "All Gyms".
                        selectedGym = if (selectedGym == gym) null else gym
                    }
                }
            }
        }

        // The lifting tab is built inline here; the running tab is delegated to
        // RunningProgressTabContent.
        if (modality == ProgressModality.LIFTING) {
            // weight(1f) gives the lazy list a bounded height, which a vertically scrolling
            // LazyColumn needs inside a Column.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The KPI item receives rangeState as the state object, not just its current
                // value.
                item(key = "lift_kpis") { LiftingSummaryItem(liftingSummary, rangeState)(this) }

                // Card with the muscle heat map, whose taps drive the muscle filter on the list
                // below.
                item(key = "muscle_balance") {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .background(SurfaceLower)
                                .border(1.dp, SurfaceOutline, RoundedCornerShape(14.dp))
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    "Muscle Balance",
                                    style = MaterialTheme.typography.labelMedium,
                                    color = TextPrimary
                                )
                                Text(
                                    "Tap to filter lifts",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = TextSecondary
                                )
                            }
                            // Tapping the selected muscle again clears the filter. Either way
                            // selectedGroup changes and filteredLiftRows is recomputed.
                            MuscleBalanceBubbleMap(
                                muscleVolumeProgress = muscleProgress,
                                selectedGroup = selectedGroup,
                                onSelectGroup = { group ->
                                    selectedGroup = if (selectedGroup == group) null else group
                                }
                            )
                    }
                }

                // Search box and sort chips. They live inside the list, so they scroll away with
                // it.
                item(key = "lifts_controls") {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(SurfaceDark)
                            .border(1.dp, SurfaceOutline, RoundedCornerShape(14.dp))
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Each keystroke updates query, which reruns only the local filter and
                        // sort, not the engine.
                        SearchInputBox(
                            value = query,
                            onValueChange = { query = it },
                            hint = "Find lift, muscle, movement...",
                            modifier = Modifier.fillMaxWidth()
                        )
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // Sort chips are exclusive like the range chips; one mode is always
                            // chosen.
                            LiftSortMode.entries.forEach { mode ->
                                HubFilterChip(
                                    label = mode.label,
                                    selected = sortMode == mode
                                ) {
                                    sortMode = mode
                                }
                            }
                        }
                    }
                }

                // One message covers both a range with no lifts and filters that exclude every
                // row.
                if (filteredLiftRows.isEmpty()) {
                    item(key = "no_lifts") {
                        Text(
                            text = "No lifts matched this filter.",
                            color = TextSecondary,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(top = 8.dp)
                        )
                    }
                } else {
                    // LazyColumn keys must be unique, so each exercise id may appear only once in
                    // filteredLiftRows. The key also keeps a card's state with its exercise when
                    // the sort order changes.
                    items(
                        filteredLiftRows.size,
                        key = { filteredLiftRows[it].exercise.id }
                    ) { index ->
                        val row = filteredLiftRows[index]
                        LiftProgressRowCard(
                            row = row,
                            onClick = { onOpenExercise(row.exercise) }
                        )
                    }
                }

                // Trailing space so the last card can scroll clear of the screen's bottom edge.
                item(key = "lift_bottom_pad") {
                    Spacer(modifier = Modifier.height(30.dp))
                }
            }
        } else {
            // Running tab
            RunningProgressTabContent(
                summary = runSummary,
                range = range,
                onOpenRunDetail = onOpenRunDetail,
                modifier = Modifier.weight(1f)
            )
        }
    }
}

// ═══════════════════════════════════════════════════════════════════════
//  LIFTING TAB
// ═══════════════════════════════════════════════════════════════════════

@Composable
internal fun ProgressKpiTile(
    label: String,
    value: String,
    detail: String,
    modifier: Modifier = Modifier
) {
    // A fixed three-line tile: label, value and detail. Each line stays on one line, and the value
    // and detail are cut with an ellipsis when the tile is too narrow.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(SurfaceDark)
            .border(1.dp, SurfaceOutline, RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = TextSecondary,
            maxLines = 1
        )
        // "tnum" asks the font for tabular figures, so digits keep equal widths and numbers line
        // up across tiles.
        Text(
            text = value,
            style = MaterialTheme.typography.titleMedium.copy(fontFeatureSettings = "tnum"),
            color = TextPrimary,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = detail,
            style = MaterialTheme.typography.labelSmall,
            color = TextSecondary,
            fontSize = 10.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * One lift in the list. It shows the name, best result, session count, optional change, a
 * sparkline and a chevron, and the whole card opens the exercise.
 */
@Composable
private fun LiftProgressRowCard(
    row: LiftProgressRow,
    onClick: () -> Unit
) {
    // clip comes before clickable so the ripple follows the rounded corners, and clickable comes
    // before padding so the padded area is tappable too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(SurfaceDark)
            .border(1.dp, SurfaceOutline, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the text column shrink and ellipsize while the sparkline and chevron
        // keep their fixed sizes.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Text(
                text = row.exercise.name,
                style = MaterialTheme.typography.bodyMedium,
                color = TextPrimary,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Best ${row.bestLabel}",
                    style = MaterialTheme.typography.labelSmall.copy(fontFeatureSettings = "tnum"),
                    color = TextSecondary
                )
                Text(
                    text = "· ${row.sessionCount}x",
                    style = MaterialTheme.typography.labelSmall.copy(fontFeatureSettings = "tnum"),
                    color = TextSecondary
                )
                // The change text appears only when deltaLabel is non-null, and it is emerald only
                // when the row marks it positive.
                row.deltaLabel?.let { delta ->
                    Text(
                        text = delta,
                        style = MaterialTheme.typography.labelSmall.copy(fontFeatureSettings = "tnum"),
                        color = if (row.isPositiveDelta) AccentEmerald else TextSecondary,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
        // The sparkline has a fixed 64 by 28 dp box, so cards keep the same height whatever the
        // values are.
        MiniSparkline(
            values = row.sparklineValues,
            color = AccentEmerald,
            modifier = Modifier
                .width(64.dp)
                .height(28.dp)
        )
        // Decorative chevron; it has no content description because the card's click already
        // carries the action.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = TextSecondary.copy(alpha = 0.7f),
            modifier = Modifier.size(18.dp)
        )
    }
}

// ═══════════════════════════════════════════════════════════════════════
//  RUNNING TAB
// ═══════════════════════════════════════════════════════════════════════

@Composable
private fun RunningProgressTabContent(
    summary: RunningProgressSummary,
    range: ProgressRange,
    onOpenRunDetail: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Created once per composition. Locale.US keeps the month abbreviation language fixed, so "MMM
    // d" prints dates like "Mar 4".
    val dateFmt = remember { DateTimeFormatter.ofPattern("MMM d", Locale.US) }
    // Keyed on weeklyMileage, so a new summary, for example after a range change, resets the
    // selection to none instead of keeping an index into different weeks.
    var selectedWeekIndex by remember(summary.weeklyMileage) { mutableStateOf<Int?>(null) }
    // Same reset rule for the pace chart, keyed on paceTrend.
    var selectedPaceIndex by remember(summary.paceTrend) { mutableStateOf<Int?>(null) }

    // Seconds per mile become minutes:seconds with integer division and a zero-padded remainder.
    // For example, 485 becomes "8:05/mi". A null average shows an em dash.
    val avgPaceLabel = summary.avgPaceSecondsPerMile?.let { pace ->
        "${pace / 60}:${"%02d".format(Locale.US, pace % 60)}/mi"
    } ?: "—"

    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // KPI tiles row
        item(key = "run_kpis") {
            // Three tiles with equal weight share the row's width evenly.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                // The runs tile shows the active range as its detail, since the count depends on
                // it.
                ProgressKpiTile(
                    label = "Runs",
                    value = "${summary.totalRuns}",
                    detail = range.label,
                    modifier = Modifier.weight(1f)
                )
                // Total miles to one decimal place.
                ProgressKpiTile(
                    label = "Miles",
                    value = "%.1f".format(summary.totalMiles),
                    detail = "Total",
                    modifier = Modifier.weight(1f)
                )
                ProgressKpiTile(
                    label = "Avg Pace",
                    value = avgPaceLabel,
                    detail = "Overall",
                    modifier = Modifier.weight(1f)
                )
            }
        }

        // Weekly mileage chart
        item(key = "weekly_mileage") {
            // The trailing label treats the last entry as the current week and prints its miles to
            // one decimal place, like the bar labels.
            RunChartCard(
                title = "Weekly Mileage",
                trailingLabel = if (summary.weeklyMileage.isNotEmpty()) {
                    "${"%.1f".format(summary.weeklyMileage.last().miles)} mi this week"
                } else "No data",
                tooltipText = "Total miles logged per week to show training volume trend"
            ) {
                // An empty weekly list shows a centred message instead of bars.
                if (summary.weeklyMileage.isEmpty()) {
                    Text("No weekly mileage data yet.", style = MaterialTheme.typography.bodySmall, color = TextSecondary, modifier = Modifier.padding(vertical = 24.dp).fillMaxWidth(), textAlign = TextAlign.Center)
                } else {
                    // maxMiles has a floor of 0.1, so the ratio below never divides by zero; weeks
                    // that are all zero give ratio 0 and minimum-height bars.
                    val maxMiles = summary.weeklyMileage.maxOf { it.miles }. coerceAtLeast(0.1)
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Bottom alignment lines up the date labels under bars of different
                        // heights. The row scrolls sideways when there are more weeks than fit.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Bottom
                        ) {
                            summary.weeklyMileage.forEachIndexed { index, point ->
                                val selected = selectedWeekIndex == index
                                // Each week's share of the busiest week, clamped to 0..1.
                                val ratio = (point.miles / maxMiles).coerceIn(0.0, 1.0)
                                // Bars run from 8 to 68 dp, so an empty week stays visible. For
                                // example, with a 20-mile peak, a 10-mile week has ratio 0.5 and a
                                // height of 8 + 30 = 38 dp.
                                val barHeight = (8 + (ratio * 60)).dp
                                // Tapping a bar selects it, and tapping the selected bar clears
                                // the selection.
                                Column(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(if (selected) SurfaceElevated else Color.Transparent)
                                        .clickable { selectedWeekIndex = if (selected) null else index }
                                        .padding(horizontal = 4.dp, vertical = 2.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.spacedBy(4.dp)
                                ) {
                                    Text(
                                        text = "%.1f".format(point.miles),
                                        style = MaterialTheme.typography.labelSmall.copy(fontFeatureSettings = "tnum"),
                                        color = TextSecondary,
                                        fontSize = 8.sp
                                    )
                                    Box(modifier = Modifier.size(width = 18.dp, height = barHeight).clip(RoundedCornerShape(6.dp)).background(
                                        if (selected) AccentCyan else AccentCyan.copy(alpha = 0.75f)
                                    ))
                                    Text(
                                        text = point.weekStart.format(dateFmt),
                                        style = MaterialTheme.typography.labelSmall,
                                        color = TextSecondary,
                                        fontSize = 8.sp,
                                        maxLines = 1,
                                        softWrap = false
                                    )
                                }
                            }
                        }
                        // getOrNull skips the detail line if the stored index no longer fits the
                        // list.
                        selectedWeekIndex?.let { idx ->
                            val selectedWeek = summary.weeklyMileage.getOrNull(idx)
                            if (selectedWeek != null) {
                                // "run" takes an "s" unless the count is exactly 1: 0 gives "0
                                // runs", 1 gives "1 run" and 3 gives "3 runs".
                                Text(
                                    text = "Selected: ${selectedWeek.weekStart.format(dateFmt)} · ${"%.1f".format(selectedWeek.miles)} mi · ${selectedWeek.runCount} run${if (selectedWeek.runCount != 1) "s" else ""}",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = TextSecondary
                                )
                            }
                        }
                    }
                }
            }
        }

        // Pace trend chart
        if (summary.paceTrend.size >= 2) {
            // The chart is added only with at least two points, matching AdvancedLineChart's own
            // minimum, so its emptyHint is not shown from here.
            item(key = "pace_trend") {
                // The smallest seconds-per-mile is the fastest pace, formatted like the average
                // pace above.
                val bestPaceLabel = summary.paceTrend.minOfOrNull { it.paceSecondsPerMile }?.let { best ->
                    "Best: ${best / 60}:${"%02d".format(Locale.US, best % 60)}/mi"
                } ?: "No data"

                RunChartCard(
                    title = "Pace Trend",
                    trailingLabel = bestPaceLabel,
                    tooltipText = "Average pace per mile over time — lower is faster"
                ) {
                    // Paces become doubles for the chart; the y-domain below is derived from their
                    // extremes.
                    val paceValues = summary.paceTrend.map { it.paceSecondsPerMile.toDouble() }
                    val paceMin = paceValues.min()
                    val paceMax = paceValues.max()
                    // Pads the y-axis by 15% of the pace spread, with a floor of 10 seconds. For
                    // example, paces from 480 to 540 give 9, raised to 10, so the domain is
                    // 470..550; a spread of 200 gives 30.
                    val padding = ((paceMax - paceMin) * 0.15).coerceAtLeast(10.0)
                    // This screen holds the selected point and passes it down, and the chart
                    // reports taps and drags through onSelectedIndexChange.
                    AdvancedLineChart(
                        values = paceValues,
                        xLabels = summary.paceTrend.map { it.date.format(dateFmt) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(150.dp),
                        lineColor = AccentEmerald,
                        yDomainOverride = (paceMin - padding) to (paceMax + padding),
                        selectedIndex = selectedPaceIndex,
                        onSelectedIndexChange = { selectedPaceIndex = it },
                        valueLabelFormatter = { _, value ->
                            val totalSeconds = value.toInt()
                            "${totalSeconds / 60}:${"%02d".format(Locale.US, totalSeconds % 60)}/mi"
                        },
                        showInRangeLabel = false,
                        emptyHint = "Log more runs to chart pace"
                    )
                }
            }
        }

        // Personal Bests / Recent PRs
        if (summary.personalBests.isNotEmpty()) {
            // The list appears only when the summary holds personal bests.
            item(key = "run_prs") {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(SurfaceDark)
                        .border(1.dp, SurfaceOutline, RoundedCornerShape(14.dp))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // With the ALL range the list is titled "Personal Bests"; any narrower range
                    // shows "Recent PRs".
                    val prTitle = when (range) {
                        ProgressRange.ALL -> "Personal Bests"
                        else -> "Recent PRs"
                    }
                    Text(
                        prTitle,
                        style = MaterialTheme.typography.labelMedium,
                        color = TextPrimary,
                        fontWeight = FontWeight.SemiBold
                    )

                    // Each row opens the run identified by its runId.
                    summary.personalBests.forEach { pb ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(SurfaceElevated)
                                .clickable { onOpenRunDetail(pb.runId) }
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // weight(1f) gives the label the remaining width, so a long label is
                            // ellipsized and the value and subtitle stay whole.
                            Text(
                                pb.label,
                                style = MaterialTheme.typography.labelSmall,
                                color = AccentAmber,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.weight(1f),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            Text(
                                pb.primaryValue,
                                style = MaterialTheme.typography.labelSmall.copy(fontFeatureSettings = "tnum"),
                                color = TextPrimary,
                                fontWeight = FontWeight.Medium
                            )
                            Text(
                                pb.subtitle,
                                style = MaterialTheme.typography.labelSmall.copy(fontFeatureSettings = "tnum"),
                                color = TextSecondary
                            )
                            Icon(
                                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                                contentDescription = null,
                                tint = TextSecondary.copy(alpha = 0.5f),
                                modifier = Modifier.size(14.dp)
                            )
                        }
                    }
                }
            }
        }

        // Trailing space, matching the lifting tab.
        item(key = "run_bottom_pad") {
            Spacer(modifier = Modifier.height(30.dp))
        }
    }
}

// ═══════════════════════════════════════════════════════════════════════
//  SHARED PARTS
// ═══════════════════════════════════════════════════════════════════════

/**
 * Muscle balance drawn as heat on the body map: each group's value is its 0..1 share of the
 * largest set count. A tap reports the group; the caller decides whether it selects or clears.
 */
@Composable
private fun MuscleBalanceBubbleMap(
    muscleVolumeProgress: Map<MuscleGroup, Float>,
    selectedGroup: MuscleGroup?,
    onSelectGroup: (MuscleGroup) -> Unit
) {
    // No primary muscles are passed and the legend is hidden; colouring comes only from
    // muscleHeat, and the highlight from selectedGroup.
    AnatomicalBodyMap(
        primaryMuscles = emptyList(),
        showLegend = false,
        onMuscleTap = onSelectGroup,
        muscleHeat = muscleVolumeProgress,
        selectedMuscle = selectedGroup
    )
}

/** A one-line search field with a leading search icon, the hint while empty and a clear button. */
@Composable
private fun SearchInputBox(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    modifier: Modifier = Modifier
) {
    // A single-line BasicTextField drawn through a custom decorationBox. The box must place the
    // inner field, field(), in its layout for the editable text to appear.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = MaterialTheme.typography.bodyMedium.copy(color = TextPrimary),
        cursorBrush = SolidColor(AccentEmerald),
        modifier = modifier,
        decorationBox = { field ->
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(SurfaceElevated)
                    .border(1.dp, SurfaceOutline, RoundedCornerShape(10.dp))
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Decorative search icon with no content description.
                Icon(Icons.Filled.Search, contentDescription = null, tint = TextSecondary, modifier = Modifier.size(16.dp))
                // The hint and the field share one Box, so the hint sits exactly where typed text
                // begins.
                Box(modifier = Modifier.weight(1f)) {
                    // The hint is shown only while the value is empty, so it disappears at the
                    // first character.
                    if (value.isEmpty()) {
                        Text(hint, style = MaterialTheme.typography.bodyMedium, color = TextSecondary, maxLines = 1)
                    }
                    field()
                }
                // The clear icon appears only when there is text. Tapping it sends an empty string
                // through onValueChange, so the caller's state and the hint update together.
                if (value.isNotEmpty()) {
                    Icon(
                        Icons.Filled.Close,
                        contentDescription = "Clear search",
                        tint = TextSecondary,
                        modifier = Modifier.size(16.dp).clickable { onValueChange("") }
                    )
                }
            }
        }
    )
}

/**
 * A chart card: title with an info toggle that shows tooltipText, a trailing summary label, then
 * the chart content.
 */
@Composable
internal fun RunChartCard(
    title: String,
    trailingLabel: String,
    tooltipText: String,
    content: @Composable ColumnScope.() -> Unit
) {
    // Each card keeps its own tooltip flag with remember, so it resets to hidden when the card
    // leaves composition.
    var showTooltip by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(SurfaceDark)
            .border(1.dp, SurfaceOutline, RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(title, style = MaterialTheme.typography.labelMedium, color = TextPrimary, fontWeight = FontWeight.SemiBold)
            // The info icon toggles the tooltip text on each tap.
            Icon(
                Icons.Outlined.Info,
                contentDescription = "About $title",
                tint = TextSecondary,
                modifier = Modifier.size(14.dp).clickable { showTooltip = !showTooltip }
            )
            // A weighted spacer pushes the trailing label to the right edge.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                trailingLabel,
                style = MaterialTheme.typography.labelSmall.copy(fontFeatureSettings = "tnum"),
                color = TextSecondary,
                maxLines = 1
            )
        }
        // When shown, the tooltip sits between the header and the content.
        if (showTooltip) {
            Text(tooltipText, style = MaterialTheme.typography.labelSmall, color = TextSecondary)
        }
        // The content runs in this Column's scope, below the header and the optional tooltip.
        content()
    }
}

/**
 * A line chart over values, with x labels at both ends. A tap selects the nearest point (a tap on
 * the selected one clears it) and a horizontal drag scrubs; the caption shows the selected point,
 * or the range of values when showInRangeLabel is set. Fewer than two values show emptyHint.
 * yDomainOverride fixes the y-axis; values outside it are drawn at its edge.
 */
@Composable
internal fun AdvancedLineChart(
    values: List<Double>,
    xLabels: List<String>,
    modifier: Modifier = Modifier,
    lineColor: Color = AccentEmerald,
    yDomainOverride: Pair<Double, Double>? = null,
    selectedIndex: Int? = null,
    onSelectedIndexChange: (Int?) -> Unit = {},
    valueLabelFormatter: (Int, Double) -> String = { _, value -> "%.1f".format(Locale.US, value) },
    showInRangeLabel: Boolean = true,
    emptyHint: String = "Not enough data"
) {
    // With fewer than two values no line can be drawn, and x(i) divides by values.size - 1, so the
    // hint is shown instead.
    if (values.size < 2) {
        Text(
            emptyHint,
            style = MaterialTheme.typography.bodySmall,
            color = TextSecondary,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp)
        )
        return
    }
    // By default the domain spans the data's own min and max; an override may be wider, as the
    // pace chart's padded domain is.
    val (yMin, yMax) = yDomainOverride ?: (values.min() to values.max())
    // A flat line gets a unit span, so it is drawn across the middle instead of dividing by zero.
    val span = (yMax - yMin).takeIf { it > 0.0 } ?: 1.0
    // An index outside the values is treated as no selection, so an out-of-date index from the
    // caller cannot read past the list.
    val selected = selectedIndex?.takeIf { it in values.indices }
    // The pointer handlers restart only when values change. These updated-state wrappers let them
    // read the latest selection and callback without restarting.
    val currentSelected by rememberUpdatedState(selected)
    val onChange by rememberUpdatedState(onSelectedIndexChange)

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        val caption = when {
            // xLabels may be shorter than values; a missing label becomes an empty string.
            selected != null -> "${xLabels.getOrElse(selected) { "" }} · ${valueLabelFormatter(selected, values[selected])}"
            showInRangeLabel -> {
                // minBy and maxBy return the first index holding the lowest and highest value, and
                // the formatter receives each with its index.
                val low = values.indices.minBy { values[it] }
                val high = values.indices.maxBy { values[it] }
                "${valueLabelFormatter(low, values[low])} – ${valueLabelFormatter(high, values[high])}"
            }
            else -> null
        }
        if (caption != null) {
            Text(caption, style = MaterialTheme.typography.labelSmall.copy(fontFeatureSettings = "tnum"), color = TextSecondary)
        }
        // Tap and drag detectors are stacked on the same Canvas, both keyed on values.
        Canvas(
            modifier = modifier
                .pointerInput(values) {
                    // A tap maps its x to the nearest point; tapping the point that is already
                    // selected clears it.
                    detectTapGestures { offset ->
                        val index = lineChartIndexForX(offset.x, size.width.toFloat(), values.size, 8.dp.toPx())
                        onChange(if (currentSelected == index) null else index)
                    }
                }
                .pointerInput(values) {
                    // Dragging only sets the selection and never clears it; consuming each change
                    // keeps other gesture handlers from acting on the same movement.
                    detectHorizontalDragGestures { change, _ ->
                        change.consume()
                        onChange(lineChartIndexForX(change.position.x, size.width.toFloat(), values.size, 8.dp.toPx()))
                    }
                }
        ) {
            // Points lie inside an 8 dp inset on every side, and the drawable width and height are
            // floored at 1 px.
            val pad = 8.dp.toPx()
            val w = (size.width - pad * 2).coerceAtLeast(1f)
            val h = (size.height - pad * 2).coerceAtLeast(1f)
            // Points are spaced evenly. For example, a 300 px width gives w = 284; with five
            // values x(i) = 8 + 71·i, giving 8, 79, 150, 221 and 292.
            fun x(i: Int) = pad + w * i / (values.size - 1)
            // yMin maps to the bottom inset and yMax to the top, so larger values draw higher. The
            // clamp keeps values outside an override domain on its edge.
            fun y(v: Double) = pad + h * (1f - ((v - yMin) / span).coerceIn(0.0, 1.0).toFloat())
            // Three gridlines: top, middle and bottom of the plot area.
            for (k in 0..2) {
                val gy = pad + h * k / 2f
                drawLine(SurfaceOutline, Offset(pad, gy), Offset(size.width - pad, gy), strokeWidth = 1.dp.toPx())
            }
            val path = Path()
            // The path starts at the first point and runs straight to each following one, in list
            // order.
            values.forEachIndexed { i, v -> if (i == 0) path.moveTo(x(i), y(v)) else path.lineTo(x(i), y(v)) }
            drawPath(path, lineColor, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
            // The selected point gets a vertical guide across the plot height and a dot on the
            // line.
            if (selected != null) {
                drawLine(TextSecondary.copy(alpha = 0.5f), Offset(x(selected), pad), Offset(x(selected), pad + h), strokeWidth = 1.dp.toPx())
                drawCircle(lineColor, radius = 4.dp.toPx(), center = Offset(x(selected), y(values[selected])))
            }
        }
        // Only the first and last labels are drawn, at the two ends; the labels in between appear
        // only in the caption when a point is selected.
        if (xLabels.isNotEmpty()) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(xLabels.first(), style = MaterialTheme.typography.labelSmall, color = TextSecondary, fontSize = 9.sp)
                Text(xLabels.last(), style = MaterialTheme.typography.labelSmall, color = TextSecondary, fontSize = 9.sp)
            }
        }
    }
}

/** The index of the point nearest to x, for points spread evenly across width less padding. */
private fun lineChartIndexForX(x: Float, width: Float, count: Int, pad: Float): Int {
    // Gives x as a 0..1 fraction of the padded width, clamped so touches in the padding or beyond
    // resolve to the end points. For example, width 300, pad 8 and x = 120 give t = 112 / 284 ≈
    // 0.39.
    val t = ((x - pad) / (width - pad * 2).coerceAtLeast(1f)).coerceIn(0f, 1f)
    // Rounds to the nearest point. With count 5, t ≈ 0.39 gives 1.58, which rounds to index 2; a
    // count of 1 always gives 0.
    return (t * (count - 1)).roundToInt()
}
