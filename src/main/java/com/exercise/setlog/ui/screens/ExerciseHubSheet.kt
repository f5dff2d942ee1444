/*
 * The exercise hub: a tall sheet that openHubState opens over every screen for one exercise, with
 * three tabs. PROGRESS shows the KPI cards, the range and gym filters, a scrubbable chart of the
 * chosen metric and the sessions behind it (tapping one opens that workout). HISTORY lists every
 * logged entry of the exercise. FORM embeds the form guide; when the hub is linked to the active
 * session, the guide can put another exercise into the workout.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.ExerciseHistoryItem
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.WorkoutSessionWithDetails
import com.exercise.setlog.domain.AutoPopulateEngine
import com.exercise.setlog.domain.ExerciseChartMetric
import com.exercise.setlog.domain.ExerciseProgressPoint
import com.exercise.setlog.domain.ExerciseProgressSummary
import com.exercise.setlog.domain.ProgressAnalyticsEngine
import com.exercise.setlog.domain.ProgressRange
import com.exercise.setlog.domain.PromptWorkoutContext
import com.exercise.setlog.ui.components.ScrubbableTrendChart
import com.exercise.setlog.ui.theme.AccentEmerald
import com.exercise.setlog.ui.theme.AccentEmeraldDark
import com.exercise.setlog.ui.theme.BgDark
import com.exercise.setlog.ui.theme.DangerCoral
import com.exercise.setlog.ui.theme.SurfaceDark
import com.exercise.setlog.ui.theme.SurfaceOutline
import com.exercise.setlog.ui.theme.TextPrimary
import com.exercise.setlog.ui.theme.TextSecondary
import com.exercise.setlog.ui.viewmodel.SetLogViewModel
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The exercise is looked up by name among the user's exercises; a name not (yet) among them shows
 * only its form guide. The guide's related and alternative links switch the hub to that exercise.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExerciseHubSheet(
    viewModel: SetLogViewModel,
    exerciseName: String,
    initialTab: ExerciseHubTab,
    isLinkedToSession: Boolean,
    onDismiss: () -> Unit,
    onOpenSession: (String) -> Unit,
) {
    val exercises by viewModel.exercises.collectAsState()
    val sessions by viewModel.allSessions.collectAsState()
    val activeSession by viewModel.activeSessionDetails.collectAsState()
    val activeInput by viewModel.activeInput.collectAsState()
    // The name starts as the caller's exerciseName and is reset only when the caller passes a new
    // one. The guide's related and alternative links change it in place, so the sheet stays open
    // and re-targets without the caller knowing.
    var shownName by remember(exerciseName) { mutableStateOf(exerciseName) }
    // The tab is keyed on exerciseName and initialTab but not on shownName. Following a guide link
    // therefore keeps the user on FORM, while a new exerciseName from the caller restores
    // initialTab.
    var tab by remember(exerciseName, initialTab) { mutableStateOf(initialTab) }
    // The lookup trims shownName but compares it case-insensitively against the stored names as
    // they are, and the first match wins. For example, " bench press" finds "Bench Press". When
    // nothing matches, the result is null: PROGRESS and HISTORY then show the empty text, while
    // FORM still works from the name alone.
    val exercise = remember(exercises, shownName) {
        exercises.firstOrNull { it.name.equals(shownName.trim(), ignoreCase = true) }
    }
    // skipPartiallyExpanded opens the sheet straight at full height, with no half-expanded stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Swiping the sheet away or tapping the scrim calls the same onDismiss as the close button, so
    // both routes leave the hub the same way.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = BgDark,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)
    ) {
        // The column takes 92% of the height the sheet allows. The FORM guide's weight(1f) fills
        // whatever the header and tab row leave inside it.
        Column(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.92f)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 4.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The title is shownName as given, not the stored exercise name, so it changes as
                // soon as a guide link is followed, even to a name that has no exercise.
                Text(
                    shownName,
                    color = TextPrimary,
                    style = MaterialTheme.typography.titleLarge,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                // IconButton's content slot is a plain composable lambda, which
                // ExerciseHubCloseIcon matches.
                IconButton(onClick = onDismiss, content = ExerciseHubCloseIcon)
            }
            // selectedTabIndex is the enum ordinal. This holds only because the tabs below are
            // drawn by iterating entries in declaration order, so a tab's position always equals
            // its entry's ordinal.
            TabRow(selectedTabIndex = tab.ordinal, containerColor = BgDark, contentColor = AccentEmerald) {
                // The label colour is set here as well as the row's contentColor, so unselected
                // tabs read as muted rather than taking the accent.
                ExerciseHubTab.entries.forEach { entry ->
                    Tab(
                        selected = tab == entry,
                        onClick = { tab = entry },
                        text = { Text(entry.label, color = if (tab == entry) AccentEmerald else TextSecondary) }
                    )
                }
            }
            when (tab) {
                // PROGRESS and HISTORY need a stored exercise, because their data is matched by
                // exercise id.
                ExerciseHubTab.PROGRESS -> if (exercise == null) {
                    HubEmptyText()
                } else {
                    // The full session list is passed on; range and gym filtering happen inside
                    // the progress tab.
                    ExerciseHubProgressTab(exercise, sessions, onOpenSession, onDismiss)
                }
                ExerciseHubTab.HISTORY -> if (exercise == null) {
                    HubEmptyText()
                } else {
                    // Every logged entry of this exercise, newest first; an exercise added twice
                    // to one session gives two entries.
                    val items = remember(sessions, exercise) {
                        // Entries are matched by exercise id, not by name, so a renamed exercise
                        // still collects its older entries. sortedByDescending is a stable sort,
                        // so two entries from the same session keep their order within that
                        // session.
                        sessions.flatMap { details ->
                            details.orderedExercises.filter { it.exercise.id == exercise.id }.map {
                                // Each entry carries its session, the session-exercise row and
                                // that row's ordered sets.
                                ExerciseHistoryItem(details.session, it.sessionExercise, it.orderedSets)
                            }
                        }.sortedByDescending { it.session.startedAt }
                    }
                    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                        ExerciseHistoryList(exercise, items)
                    }
                }
                ExerciseHubTab.FORM -> {
                    // The delegated activeInput is copied to a local so the null checks below can
                    // smart-cast it.
                    val input = activeInput
                    // The set being entered feeds the AI prompt only when the hub belongs to the
                    // session and shows that same exercise.
                    val workoutContext = if (isLinkedToSession) {
                        // The input counts only when its exercise name matches the trimmed
                        // shownName, ignoring case. If the user is logging "Bench Press" and the
                        // guide has moved on to "Incline Press", current is null: weight and reps
                        // become null and both notes become empty.
                        val current = input?.takeIf { it.exercise.name.equals(shownName.trim(), ignoreCase = true) }
                        // The gym name comes from the active session even when current is null, so
                        // a linked hub on a different exercise still passes the gym.
                        PromptWorkoutContext(
                            gymName = activeSession?.session?.locationNameSnapshot,
                            weightLbs = current?.rawWeightLbs,
                            reps = current?.reps,
                            pinnedNote = current?.pinnedCues ?: "",
                            sessionNote = current?.sessionNote ?: ""
                        )
                    } else PromptWorkoutContext()
                    // The name list is rebuilt only when the exercise list changes, not on every
                    // recomposition of the FORM tab.
                    val names = remember(exercises) { exercises.map { it.name } }
                    // showHeader is false because the hub's own header row already shows the name
                    // and a close button. The swap is offered only while a session is active and
                    // shownName differs from the exercise being entered; with no active input,
                    // equals(null) is false, so the swap is offered. Swapping reuses an existing
                    // exercise's type and falls back to WEIGHTED for a name not yet stored.
                    FormGuideContent(
                        exerciseName = shownName,
                        availableExerciseNames = names,
                        workoutContext = workoutContext,
                        // Offered for another exercise than the one being logged.
                        canSwapToExercise = isLinkedToSession && activeSession != null &&
                            !shownName.trim().equals(input?.exercise?.name, ignoreCase = true),
                        onDismiss = onDismiss,
                        onOpenAnotherGuide = { shownName = it },
                        onSwapToExercise = { name ->
                            val existing = exercises.firstOrNull { it.name.equals(name, ignoreCase = true) }
                            viewModel.selectOrCreateExercise(name, existing?.type ?: ExerciseType.WEIGHTED, existing)
                        },
                        showHeader = false,
                        modifier = Modifier.fillMaxWidth().weight(1f)
                    )
                }
            }
        }
    }
}

/**
 * This is shared by PROGRESS and HISTORY whenever the name has no stored exercise.
 */
@Composable
private fun HubEmptyText() {
    Text(
        "No sets logged for this exercise yet.",
        color = TextSecondary,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(16.dp)
    )
}

/**
 * Holds the PROGRESS tab's filters: range, gym, chart metric and the scrubbed point, which resets
 * when the range or gym changes.
 */
@Composable
private fun ExerciseHubProgressTab(
    exercise: ExerciseEntity,
    sessions: List<WorkoutSessionWithDetails>,
    onOpenSession: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Range, gym and metric are keyed on exercise.id, so moving to another exercise resets them to
    // ALL, no gym filter and PRIMARY.
    var range by remember(exercise.id) { mutableStateOf(ProgressRange.ALL) }
    var gym by remember(exercise.id) { mutableStateOf<String?>(null) }
    var metric by remember(exercise.id) { mutableStateOf(ExerciseChartMetric.PRIMARY) }
    // The scrubbed index is also keyed on range and gym, because those change the points list and
    // an old index would point at a different session. A metric change keeps the index, since the
    // points stay the same.
    var selectedIndex by remember(exercise.id, range, gym) { mutableStateOf<Int?>(null) }
    // metric is not a key, because the summary's points do not depend on it; only the values drawn
    // from them do.
    val summary = remember(exercise, sessions, range, gym) {
        ProgressAnalyticsEngine.buildExerciseProgress(exercise, sessions, range, gym)
    }
    // The labels depend only on the exercise type. label is the one matching the current metric
    // and titles the chart card.
    val labels = ProgressAnalyticsEngine.metricLabelsFor(exercise.type)
    val label = when (metric) {
        ExerciseChartMetric.PRIMARY -> labels.first
        ExerciseChartMetric.SECONDARY -> labels.second
        ExerciseChartMetric.VOLUME -> labels.third
    }
    ExerciseHubSheetContent(
        entity = exercise,
        summary = summary,
        range = range,
        onRangeChange = { range = it },
        selectedGym = gym,
        onSelectGym = { gym = it },
        label = label,
        onMetricChange = { metric = it },
        metric = metric,
        onSelectPoint = { selectedIndex = it },
        selectedIndex = selectedIndex,
        onOpenSession = onOpenSession,
        onDismiss = onDismiss
    )
}

/**
 * The PROGRESS tab's list. [label] names the charted [metric]; the points are the summary's, oldest
 * first, and [selectedIndex] is the scrubbed one.
 */
@Composable
fun ExerciseHubSheetContent(
    entity: ExerciseEntity,
    summary: ExerciseProgressSummary,
    range: ProgressRange,
    onRangeChange: (ProgressRange) -> Unit,
    selectedGym: String?,
    onSelectGym: (String?) -> Unit,
    label: String,
    onMetricChange: (ExerciseChartMetric) -> Unit,
    metric: ExerciseChartMetric,
    onSelectPoint: (Int?) -> Unit,
    selectedIndex: Int?,
    onOpenSession: (String) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    val points = summary.points
    // getOrNull turns a missing or out-of-range index into null, and the caption then falls back
    // to the latest point.
    val point = selectedIndex?.let { points.getOrNull(it) }
    // The fixed US locale keeps English month abbreviations whatever the device language.
    val formatter = remember { DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US) }
    // The same triple is destructured again here to label the three metric chips in PRIMARY,
    // SECONDARY, VOLUME order.
    val (primaryLabel, secondaryLabel, volumeLabel) = ProgressAnalyticsEngine.metricLabelsFor(entity.type)
    // The content lambda is an ExerciseHubProgressListContent instance, a (LazyListScope) -> Unit
    // that forwards every value to exerciseHubLazyListContent.
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = ExerciseHubProgressListContent(
            summary, label, onRangeChange, range, onMetricChange, entity, point, points, selectedIndex,
            onSelectPoint, metric, formatter, primaryLabel, secondaryLabel, volumeLabel, onOpenSession, onDismiss, selectedGym, onSelectGym
        )
    )
}

/**
 * Builds the PROGRESS list: KPI cards, range and gym chips, the chart card with its metric chips
 * (primaryLabel, secondaryLabel and volumeLabel label PRIMARY, SECONDARY and VOLUME) and the
 * sessions, newest first. Opening a session closes the hub first.
 */
internal fun exerciseHubLazyListContent(
    summary: ExerciseProgressSummary,
    label: String,
    onRangeChange: (ProgressRange) -> Unit,
    range: ProgressRange,
    onMetricChange: (ExerciseChartMetric) -> Unit,
    entity: ExerciseEntity,
    point: ExerciseProgressPoint?,
    points: List<ExerciseProgressPoint>,
    selectedIndex: Int?,
    onSelectPoint: (Int?) -> Unit,
    metric: ExerciseChartMetric,
    formatter: DateTimeFormatter,
    primaryLabel: String,
    secondaryLabel: String,
    volumeLabel: String,
    onOpenSession: (String) -> Unit,
    onDismiss: () -> Unit,
    selectedGym: String?,
    onSelectGym: (String?) -> Unit,
    scope: LazyListScope
) {
    // The three header items have fixed keys, so the list keeps their identity as the session rows
    // below change.
    scope.item(key = "kpis") { KpiCardRow(entity, summary) }
    // The chip row receives the summary along with the current range and gym and the callbacks
    // that change them.
    scope.item(key = "filters") { GymAndRangeChipRow(summary, selectedGym, onSelectGym, range, onRangeChange) }
    scope.item(key = "chart") {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(SurfaceDark)
                .border(1.dp, SurfaceOutline, RoundedCornerShape(16.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    label,
                    color = TextPrimary,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                // With no delta label nothing is drawn. Otherwise isPositiveDelta alone picks
                // emerald or coral.
                summary.deltaLabel?.let { delta ->
                    Text(
                        delta,
                        color = if (summary.isPositiveDelta) AccentEmerald else DangerCoral,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
            // The row scrolls sideways so the three chips stay on one line when their labels are
            // long.
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The selected chip is the one whose metric equals the current metric, and tapping
                // a chip only reports its metric upward.
                listOf(
                    ExerciseChartMetric.PRIMARY to primaryLabel,
                    ExerciseChartMetric.SECONDARY to secondaryLabel,
                    ExerciseChartMetric.VOLUME to volumeLabel
                ).forEach { (option, text) ->
                    HubFilterChip(text, metric == option) { onMetricChange(option) }
                }
            }
            // With no points, the chart area shows this message instead, and the sessions section
            // further down is skipped too.
            if (points.isEmpty()) {
                Text("No sessions in this range.", color = TextSecondary, style = MaterialTheme.typography.bodySmall)
            } else {
                // The scrubbed point, or else the latest one.
                val shown = point ?: points.last()
                // The value depends on the exercise type as well as the metric, for the scrubbed
                // or latest point.
                val value = ProgressAnalyticsEngine.metricValue(shown, entity.type, metric)
                Text(
                    "${shown.date.format(formatter)} · ${AutoPopulateEngine.fmtNum(value)}",
                    color = TextSecondary,
                    style = MaterialTheme.typography.labelMedium.copy(fontFeatureSettings = "tnum")
                )
                // values is mapped from points in their order, so chart index i, points[i] and
                // selectedIndex all refer to the same session.
                ScrubbableTrendChart(
                    values = points.map { ProgressAnalyticsEngine.metricValue(it, entity.type, metric) },
                    selectedIndex = selectedIndex,
                    onSelectIndex = onSelectPoint,
                    // Less assistance is better, so the assisted top-weight line is drawn inverted.
                    inverted = entity.type == ExerciseType.ASSISTED && metric == ExerciseChartMetric.PRIMARY
                )
            }
        }
    }
    // The session rows are added only when there are points.
    if (points.isNotEmpty()) {
        scope.item(key = "sessions_header") {
            Text("Sessions", color = TextPrimary, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        }
        // asReversed gives a reversed view rather than a sorted copy. With three points, row 0 is
        // points[2], the newest.
        val newestFirst = points.asReversed()
        // The hub is dismissed before the session is opened, so the workout does not open
        // underneath a sheet that is still showing.
        val openAndClose: (String) -> Unit = { sessionId ->
            onDismiss()
            onOpenSession(sessionId)
        }
        // A point always holds at least one set, and set ids are unique, so its first set's id
        // keys the row even when the exercise appears twice in one session.
        scope.items(
            count = newestFirst.size,
            key = ExerciseHubHistoryItemKey({ it.sets.first().id }, newestFirst),
            contentType = ExerciseHubHistoryItemContentType(ExerciseHubHistoryNullKey, newestFirst)
        ) { index ->
            val pt = newestFirst[index]
            // The row's click action is built from openAndClose and this row's point.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(SurfaceDark)
                    .clickable(onClick = ExerciseHubOpenSessionAction(openAndClose, pt))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Blank parts are dropped before joining, so gym "Downtown" with a blank
                    // machine name shows just "Downtown", and two blanks leave the line empty.
                    Text(
                        listOf(pt.gym, pt.machineName).filter { it.isNotBlank() }.joinToString(" · "),
                        color = TextPrimary,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    // The row date uses the same US-locale pattern as the chart caption.
                    Text(pt.date.format(formatter), color = TextSecondary, style = MaterialTheme.typography.labelMedium)
                }
                // The sets are shown in compact form, formatted by exercise type.
                Text(
                    AutoPopulateEngine.formatSetsCompact(entity.type, pt.sets),
                    color = TextSecondary,
                    style = MaterialTheme.typography.bodySmall.copy(fontFeatureSettings = "tnum")
                )
            }
        }
    }
}

/**
 * A fixed-height KPI tile: a muted title, a bold value and a muted subtitle, one line each, so
 * tiles in a weighted row stay aligned.
 */
@Composable
fun HubKpiCard(
    title: String,
    value: String,
    subtitle: String,
    modifier: Modifier = Modifier
) {
    // The caller's modifier comes first, so a weight or width from a row applies before the clip,
    // background and border.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(SurfaceDark)
            .border(1.dp, SurfaceOutline, RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Text(title, style = MaterialTheme.typography.labelSmall, color = TextSecondary, maxLines = 1)
        Text(
            value,
            style = MaterialTheme.typography.titleMedium.copy(fontFeatureSettings = "tnum"),
            color = TextPrimary,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // fontSize 10.sp overrides the size that labelSmall would give, which keeps the subtitle
        // smaller than the title.
        Text(
            subtitle,
            style = MaterialTheme.typography.labelSmall,
            color = TextSecondary,
            fontSize = 10.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * A pill-shaped filter chip: emerald when selected, outlined and muted otherwise.
 */
@Composable
fun HubFilterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // The 999.dp radius exceeds any chip height, which rounds the ends fully into a pill.
    // clickable sits after clip and border and before padding, so the ripple stays inside the pill
    // and the padded area is part of the tap target.
    Text(
        label,
        color = if (selected) AccentEmerald else TextSecondary,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        maxLines = 1,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (selected) AccentEmeraldDark.copy(alpha = 0.65f) else SurfaceDark)
            .border(
                1.dp,
                if (selected) AccentEmerald.copy(alpha = 0.60f) else SurfaceOutline,
                RoundedCornerShape(999.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp)
    )
}
