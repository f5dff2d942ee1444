/*
 * Builds the home screen of the workout log: a scrolling feed of past workouts and runs below an
 * activity heatmap, with a bottom bar that starts a new activity or resumes one already open.
 * HomeScreen collects the view-model flows as Compose state. From them it derives the routine in
 * use and the filtered feed rows, then passes plain values and callbacks down to the private
 * composables. The run and workout banners collect their own tracker and timer flows. Heatmap taps
 * set a date filter and chip taps set a goal filter; both narrow the feed together and bring up a
 * header that can clear them. Sheets and the quick-add dialog are drawn after the Scaffold and
 * shown or hidden by remembered flags that their dismiss callbacks reset.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsRun
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import android.content.res.Configuration
import com.exercise.setlog.data.model.LocationEntity
import com.exercise.setlog.data.model.WorkoutSessionEntity
import com.exercise.setlog.domain.GoalModality
import com.exercise.setlog.domain.RoutineProgress
import com.exercise.setlog.domain.RunMetricsEngine
import com.exercise.setlog.domain.WeeklyGoalType
import com.exercise.setlog.domain.WeeklyGoalsEngine
import com.exercise.setlog.domain.WeeklyStripChip
import com.exercise.setlog.running.RunTrackingPhase
import com.exercise.setlog.timer.TimerFormatter
import com.exercise.setlog.timer.TimerPhase
import com.exercise.setlog.ui.components.ActivityHeatmapCard
import com.exercise.setlog.ui.components.BottomControlsBelowMessages
import com.exercise.setlog.ui.components.DataSyncSheet
import com.exercise.setlog.ui.components.GymPickerSheet
import com.exercise.setlog.ui.components.MiniRunBadgePreview
import com.exercise.setlog.ui.components.MiniSwimBadge
import com.exercise.setlog.ui.components.MiniWorkoutBodyMap
import com.exercise.setlog.ui.components.RoutinePickerSheet
import com.exercise.setlog.ui.components.WeeklyGoalsSheet
import com.exercise.setlog.ui.theme.AccentAmber
import com.exercise.setlog.ui.theme.AccentAmberDark
import com.exercise.setlog.ui.theme.AccentBlue
import com.exercise.setlog.ui.theme.AccentCyan
import com.exercise.setlog.ui.theme.AccentEmerald
import com.exercise.setlog.ui.theme.AccentEmeraldDark
import com.exercise.setlog.ui.theme.BgDark
import com.exercise.setlog.ui.theme.SurfaceElevated
import com.exercise.setlog.ui.theme.SurfaceOutline
import com.exercise.setlog.ui.theme.TextPrimary
import com.exercise.setlog.ui.theme.TextSecondary
import com.exercise.setlog.ui.viewmodel.HomeFeedRowUiModel
import com.exercise.setlog.ui.viewmodel.HomeFeedThumbnailKind
import com.exercise.setlog.ui.viewmodel.HomeGpsStatus
import com.exercise.setlog.ui.viewmodel.HomeRoutineSelection
import com.exercise.setlog.ui.viewmodel.SetLogViewModel
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The pattern gives the abbreviated weekday, then the abbreviated month and the day of the month.
 * Locale.US keeps those names in English whatever the device language, so the filter header reads
 * the same on every device.
 */
private val HOME_FILTER_HEADER_FMT =
    DateTimeFormatter.ofPattern("EEE, MMM d", Locale.US)

/**
 * Every flow below is collected in this scope, so an emission from any of them recomposes the
 * screen body. Most navigation callbacks default to no-ops; only onOpenActiveWorkout and
 * onRequestLocationPermission must be supplied by the caller.
 */
@Composable
fun HomeScreen(
    viewModel: SetLogViewModel,
    onOpenActiveWorkout: () -> Unit,
    onOpenSettings: () -> Unit = {},
    onOpenProgress: () -> Unit = {},
    onManageGyms: () -> Unit = {},
    onCreateRoutine: () -> Unit = {},
    onManageRoutines: () -> Unit = {},
    onEditRoutine: (String) -> Unit = {},
    onStartRun: () -> Unit = {},
    onOpenRunDetail: (String) -> Unit = {},
    onOpenWorkoutDetail: (String) -> Unit = {},
    onRequestLocationPermission: () -> Unit,
) {
    val locations by viewModel.locations.collectAsState()
    val homeFeed by viewModel.homeFeedSnapshot.collectAsState()
    val activeSession by viewModel.activeSessionEntity.collectAsState()
    val selectedLocationId by viewModel.selectedHomeLocationId.collectAsState()
    val gpsStatus by viewModel.homeGpsStatus.collectAsState()
    val routineRecommendation by viewModel.routineRecommendation.collectAsState()
    val routines by viewModel.routines.collectAsState()
    val routineSelection by viewModel.homeRoutineSelection.collectAsState()
    val companionState by viewModel.companionState.collectAsState()

    // The stored id may name a location that is not in the current list. In that case find yields
    // null, and the bottom bar falls back to a label built from the GPS status.
    val selectedLocation = locations.find { it.id == selectedLocationId }
    // Delegated state properties cannot be smart-cast, so both values are copied into local vals.
    // The `is Specific` branch below depends on this to read routineId.
    val recommendation = routineRecommendation
    val selection = routineSelection
    // Freestyle gives null and AutoRecommended gives the recommended routine. Specific gives the
    // matching entry of allProgress, falling back to the recommended one when the id is not found
    // there. Keying remember on both values recomputes the result whenever either flow emits.
    val selectedRoutineProgress = remember(recommendation, selection) {
        when (selection) {
            HomeRoutineSelection.Freestyle -> null
            is HomeRoutineSelection.Specific ->
                recommendation.allProgress.find { it.routineWithItems.routine.id == selection.routineId }
                    ?: recommendation.recommended
            HomeRoutineSelection.AutoRecommended -> recommendation.recommended
        }
    }
    // Freestyle is decided by the result, not the selection: any path that resolves to null
    // progress counts, including a Specific or AutoRecommended choice whose fallback is null.
    val isFreestyle = selectedRoutineProgress == null
    // These flags drive the overlays drawn after the Scaffold. remember keeps them across
    // recompositions but not across activity recreation, so a recreated screen starts with every
    // sheet closed and no filter set.
    var showGymPicker by remember { mutableStateOf(false) }
    var showDataSyncSheet by remember { mutableStateOf(false) }
    var showWeeklyGoalsSheet by remember { mutableStateOf(false) }
    var showQuickAddGym by remember { mutableStateOf(false) }
    var showRoutinePicker by remember { mutableStateOf(false) }
    // Set by tapping a heatmap day; null means no date filter.
    var selectedActivityDate by remember { mutableStateOf<LocalDate?>(null) }
    // The chip's id is stored rather than the chip, so a fresh stripChips list still resolves to
    // the current chip. If the id is missing from a new list, activeChipFilter becomes null and
    // the chip filter stops applying.
    var selectedChipFilterId by remember { mutableStateOf<String?>(null) }
    // Goal type preset passed to the weekly goals sheet (null = none).
    var weeklyGoalsPresetType by remember { mutableStateOf<WeeklyGoalType?>(null) }

    // All four values come from one homeFeed snapshot, so the heatmap, chips, goal progress and
    // rows always describe the same emission.
    val routinesById = homeFeed.routinesById
    val weeklyGoalProgress = homeFeed.weeklyGoalProgress
    val stripChips = homeFeed.stripChips
    val heatmapData = homeFeed.heatmapData
    // Resolved again whenever stripChips changes, so the header shows the chip's latest label and
    // progress.
    val activeChipFilter = remember(selectedChipFilterId, stripChips) {
        selectedChipFilterId?.let { chipId -> stripChips.find { it.id == chipId } }
    }
    // Both filters must pass for a row to stay. For example, a selected date plus a run-goal chip
    // keeps only that day's rows that also match the goal. With neither filter set, the original
    // rows list is returned as is, without a copy.
    val visibleFeedRows = remember(
        homeFeed.rows, selectedActivityDate, activeChipFilter, routinesById,
    ) {
        if (selectedActivityDate == null && activeChipFilter == null) {
            homeFeed.rows
        } else {
            homeFeed.rows.filter { row ->
                (selectedActivityDate == null || row.localDate == selectedActivityDate) &&
                    (activeChipFilter == null || when {
                        // A row with session details is matched as a session even if it also
                        // carries a run record. A row with neither never matches an active chip.
                        row.sessionDetails != null ->
                            WeeklyGoalsEngine.matchesSession(activeChipFilter.filterGoal, row.sessionDetails, routinesById)
                        row.runRecord != null ->
                            WeeklyGoalsEngine.matchesRun(activeChipFilter.filterGoal, row.runRecord, routinesById)
                        else -> false
                    })
            }
        }
    }

    // ── Compact-mode detection ────────────────────────────────────────────────
    val isLandscapeCompact = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE &&
        LocalConfiguration.current.screenHeightDp < 520

    // Compact mode means landscape with a screen height under 520 dp; a phone about 400 dp tall
    // turned sideways qualifies, while a taller tablet does not. It shrinks the bottom bar's gaps
    // and buttons, and the feed scrolls inside the Scaffold padding above that bar.
    Scaffold(
        bottomBar = {
            BottomControlsBelowMessages {
                // The view model itself is passed down because the banners inside the bar collect
                // their own flows from it.
                HomeBottomBar(
                    selectedLocation = selectedLocation,
                    routineProgress = selectedRoutineProgress,
                    compactMode = isLandscapeCompact,
                    gpsStatus = gpsStatus,
                    viewModel = viewModel,
                    onStartRun = onStartRun,
                    onOpenSettings = onOpenSettings,
                    onResumeWorkout = onOpenActiveWorkout,
                    activeSession = activeSession,
                    onOpenGymPicker = { showGymPicker = true },
                    onOpenRoutinePicker = { showRoutinePicker = true },
                )
            }
        },
        containerColor = BgDark
    ) { paddingValues ->

        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .windowInsetsPadding(WindowInsets.displayCutout.only(WindowInsetsSides.Horizontal)),
            contentPadding = PaddingValues(
                top = 14.dp,
                bottom = 14.dp
            ),
            verticalArrangement = Arrangement.Top
        ) {
            // Fixed string keys let the lazy list keep each item's state while the conditional
            // banner, filter header or empty card comes and goes.
            item(key = "home_top_header") {
                HomeTopHeader(
                    onOpenDataSync = { showDataSyncSheet = true },
                )
            }
            // Shown only while the companion state reports running. Tapping the banner opens the
            // sync sheet, and Stop asks the view model to stop the companion.
            if (companionState.isRunning) {
                item(key = "desktop_companion_banner") {
                    CompanionBanner(
                        onOpenDataSync = { showDataSyncSheet = true },
                        onStop = { viewModel.stopDesktopCompanion() },
                        port = companionState.port,
                    )
                }
            }
            // Tapping the date or chip already selected clears it; tapping another one replaces
            // it. For a chip with id "a" already selected, a second tap on "a" fails takeIf and
            // stores null.
            item(key = "activity_heatmap_card") {
                ActivityHeatmapCard(
                    data = heatmapData,
                    stripChips = stripChips,
                    routinesById = routinesById,
                    onProgressClick = onOpenProgress,
                    selectedDate = selectedActivityDate,
                    selectedChipId = selectedChipFilterId,
                    onSelectDate = { date ->
                        selectedActivityDate = if (selectedActivityDate == date) null else date
                    },
                    onChipSelected = { chip ->
                        selectedChipFilterId = chip.id.takeIf { it != selectedChipFilterId }
                    },
                    onAddGoalClick = {
                        weeklyGoalsPresetType = null
                        showWeeklyGoalsSheet = true
                    },
                    modifier = Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 10.dp),
                )
            }
            // Filter header shown while a chip or date filter is active
            if (activeChipFilter != null || selectedActivityDate != null) {
                // The "Edit" or "Set goal" action passes the active chip's goal type, so the sheet
                // opens preset to it. "Show all" resets both filters in one tap.
                item(key = "activity_filter_header") {
                    ActivityFilterHeader(
                        chip = activeChipFilter,
                        date = selectedActivityDate,
                        onEditGoals = {
                            weeklyGoalsPresetType = activeChipFilter?.filterGoal?.type
                            showWeeklyGoalsSheet = true
                        },
                        onClear = {
                            selectedChipFilterId = null
                            selectedActivityDate = null
                        },
                        modifier = Modifier.padding(horizontal = 20.dp),
                    )
                }
            }

            // With a filter on, the empty card names that filter; with none on, it means the feed
            // has no rows at all.
            if (visibleFeedRows.isEmpty()) {
                item(key = "empty_feed") {
                    EmptyFeedCard(
                        modifier = Modifier.padding(horizontal = 20.dp),
                        chip = activeChipFilter,
                        date = selectedActivityDate,
                    )
                }
            } else {
                // Row keys must be unique within the list, because Compose's lazy list throws on
                // duplicate keys.
                itemsIndexed(
                    items = visibleFeedRows,
                    key = { _, row -> row.key },
                    // Rows that share a content type can reuse each other's composition.
                    contentType = { _, row -> row.contentType },
                ) { index, row ->
                    // Dividers go only between rows: each row but the first draws one above itself.
                    HomeHistoryRow(
                        model = row,
                        showDivider = index > 0,
                        onSessionClick = onOpenWorkoutDetail,
                        onRunClick = onOpenRunDetail,
                    )
                }
            }
        }
    }

    // Once the dialog reports a saved gym, that gym's id becomes the home selection.
    if (showQuickAddGym) {
        QuickAddGymDialog(viewModel, onRequestLocationPermission, onDismiss = { showQuickAddGym = false }) { saved ->
            viewModel.selectHomeLocation(saved.id)
        }
    }

    // The picked gym may be null, in which case a null id is passed to selectHomeLocation. "Use
    // current location" first requests permission, then asks the view model to refresh its GPS
    // inference.
    if (showGymPicker) {
        GymPickerSheet(
            title = "Choose Gym",
            locations = locations,
            selectedId = selectedLocation?.id,
            onSelect = { gym ->
                viewModel.selectHomeLocation(gym?.id, true)
            },
            onUseCurrentLocation = {
                onRequestLocationPermission()
                viewModel.refreshGpsInference(true)
            },
            onQuickAddGym = { showQuickAddGym = true },
            onManageGyms = onManageGyms,
            onDismiss = { showGymPicker = false }
        )
    }

    // Exercises are collected only while the picker is open, and the id map is rebuilt only when
    // that list changes. associateBy keeps the last exercise when two share an id.
    if (showRoutinePicker) {
        val exercises by viewModel.exercises.collectAsState()
        val exercisesById = remember(exercises) { exercises.associateBy { it.id } }
        // The sheet receives the current routine id and the freestyle flag, so it can mark
        // whichever option is in use. Choices go to the view model as a new home routine
        // selection.
        RoutinePickerSheet(
            allProgress = recommendation.allProgress,
            exercisesById = exercisesById,
            currentRoutineId = selectedRoutineProgress?.routineWithItems?.routine?.id,
            isFreestyle = isFreestyle,
            onSelect = { routineId -> viewModel.selectHomeRoutine(HomeRoutineSelection.Specific(routineId)) },
            onStartFreestyle = { viewModel.selectHomeRoutine(HomeRoutineSelection.Freestyle) },
            onEditRoutine = onEditRoutine,
            onManageRoutines = onManageRoutines,
            onCreateRoutine = onCreateRoutine,
            onDismiss = { showRoutinePicker = false },
        )
    }

    // The sheet gets the whole view model and closes only through its onDismiss.
    if (showDataSyncSheet) {
        DataSyncSheet(
            viewModel = viewModel,
            onDismiss = { showDataSyncSheet = false }
        )
    }
    // The sheet shows the snapshot's goal progress, and every add, target edit and delete goes to
    // the view model. Closing clears the preset type, so a later opening starts without one unless
    // the caller sets it again.
    if (showWeeklyGoalsSheet) {
        WeeklyGoalsSheet(
            progressList = weeklyGoalProgress,
            routines = routines,
            initialPresetType = weeklyGoalsPresetType,
            onAddGoal = { goal -> viewModel.addWeeklyGoal(goal) },
            onUpdateGoalTarget = { id, target -> viewModel.updateWeeklyGoalTarget(id, target) },
            onDeleteGoal = { id -> viewModel.deleteWeeklyGoal(id) },
            onDismiss = {
                showWeeklyGoalsSheet = false
                weeklyGoalsPresetType = null
            },
        )
    }
}

// Title and "Data & Sync" link header row; the link opens the sheet.
@Composable
private fun HomeTopHeader(
    onOpenDataSync: () -> Unit,
) {
    // Title on the left and link on the right, pushed apart by SpaceBetween. The link clips before
    // clickable so its ripple is rounded. Padding after clickable widens the touch area, and the
    // zero end padding keeps the text flush with the row's 16 dp edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "Set Log",
            style = MaterialTheme.typography.titleMedium,
            color = TextPrimary.copy(alpha = 0.85f),
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = "Data & Sync",
            style = MaterialTheme.typography.labelMedium,
            color = TextSecondary,
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable { onOpenDataSync() }
                .padding(start = 8.dp, top = 4.dp, end = 0.dp, bottom = 4.dp),
        )
    }
}

/**
 * Status row for a running desktop companion. The whole row opens the sync sheet, while the Stop
 * label has its own click handler, which takes taps inside its bounds. The port follows a colon,
 * so a port of 8080 reads ":8080".
 */
@Composable
private fun CompanionBanner(
    onOpenDataSync: () -> Unit,
    onStop: () -> Unit,
    port: Int,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 10.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(SurfaceElevated)
            .border(1.dp, SurfaceOutline, RoundedCornerShape(12.dp))
            .clickable(onClick = onOpenDataSync)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the dot and status text all the width Stop leaves, so a long status is
        // cut with an ellipsis instead of pushing Stop off the row.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(AccentEmerald),
            )
            Text(
                text = "Desktop Companion active · :$port",
                style = MaterialTheme.typography.labelLarge,
                color = TextPrimary,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Text(
            text = "Stop",
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .clickable(onClick = onStop)
                .padding(horizontal = 8.dp, vertical = 3.dp),
            style = MaterialTheme.typography.labelMedium,
            color = TextSecondary,
            fontWeight = FontWeight.Medium,
        )
    }
}

// Header shown while a chip or date filter is active.
@Composable
private fun ActivityFilterHeader(
    chip: WeeklyStripChip?,
    date: LocalDate?,
    onEditGoals: () -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Run chips get blue, swim chips cyan, and any other modality, or no chip at all, emerald. The
    // same colour also tints the "Show all" link.
    val chipAccentColor = when (chip?.modality) {
        GoalModality.RUN -> AccentBlue
        GoalModality.SWIM -> AccentCyan
        else -> AccentEmerald
    }
    // Parts are joined with " · ". A chip adds its label and status, and a date adds its formatted
    // day; `first` adds the separator only when both are present. A chip labelled "Run" with
    // status "2/3" plus a date gives "Run · 2/3 · " followed by the day. Without goal progress,
    // the status falls back to the chip's count and detail texts.
    val headerText = buildString {
        var first = true
        chip?.let { chip ->
            val statusText = chip.goalProgress?.statusText ?: "${chip.summaryCountText} · ${chip.summaryDetailText}"
            append("${chip.label} · $statusText")
            first = false
        }
        date?.let { date ->
            if (!first) append(" · ")
            append(date.format(HOME_FILTER_HEADER_FMT))
        }
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 2.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The header takes the accent colour only when a chip is set; a date-only filter uses the
        // primary text colour.
        Text(
            text = headerText,
            style = MaterialTheme.typography.titleSmall,
            color = if (chip != null) chipAccentColor else TextPrimary,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The goals action appears only with a chip: "Edit" when the chip is a goal, "Set
            // goal" otherwise. Both call onEditGoals.
            chip?.let { chip ->
                Text(
                    text = if (chip.isGoal) "Edit" else "Set goal",
                    style = MaterialTheme.typography.labelMedium,
                    color = TextSecondary,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { onEditGoals() }
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                )
            }
            Text(
                text = "Show all",
                style = MaterialTheme.typography.labelMedium,
                color = chipAccentColor,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { onClear() }
                    .padding(start = 8.dp, top = 4.dp, end = 0.dp, bottom = 4.dp)
            )
        }
    }
}

/**
 * Centred message shown in place of the feed when no rows are visible.
 */
@Composable
private fun EmptyFeedCard(
    modifier: Modifier = Modifier,
    chip: WeeklyStripChip?,
    date: LocalDate?,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The date check comes first, so with both a date and a chip set, the message is "No
        // workouts on this day". The chip label is lowercased with Locale.US so the device
        // locale's casing rules do not change it.
        val emptyMessage = when {
            date != null -> "No workouts on this day"
            chip != null -> "No matching ${chip.label.lowercase(Locale.US)} workouts yet"
            else -> "No workouts logged yet"
        }
        Text(
            emptyMessage,
            color = TextPrimary,
            style = MaterialTheme.typography.titleMedium,
        )
        // The planning hint appears only with no filters, when the log itself is empty.
        if (date == null && chip == null) {
            Text(
                "Start a workout below or open Exercises & Form Guides to plan your session.",
                color = TextSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

// Bottom area of the home screen. While a workout is open it shows the active-workout banner;
// otherwise the gym and routine pickers and the buttons that start a workout or a run. The run
// banner shows above either while an outdoor run is being tracked.
@Composable
private fun HomeBottomBar(
    selectedLocation: LocationEntity?,
    routineProgress: RoutineProgress?,
    compactMode: Boolean,
    gpsStatus: HomeGpsStatus,
    viewModel: SetLogViewModel,
    onStartRun: () -> Unit,
    onOpenSettings: () -> Unit,
    onResumeWorkout: () -> Unit,
    activeSession: WorkoutSessionEntity?,
    onOpenGymPicker: () -> Unit,
    onOpenRoutinePicker: () -> Unit,
) {
    // One gap serves as both the vertical padding and the spacing between children: 6 dp in
    // compact mode, 10 dp otherwise.
    val gap = if (compactMode) 6.dp else 10.dp
    // Background comes before the inset padding, so the bar colour also fills the area behind the
    // navigation bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(BgDark)
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(horizontal = 16.dp, vertical = gap),
        verticalArrangement = Arrangement.spacedBy(gap),
    ) {
        // The run banner is placed before the early return, so it also shows above the workout
        // banner.
        HomeRunTrackerBanner(model = viewModel, onClick = onStartRun)
        // return@Column ends the Column's content lambda here, so the pickers and start buttons
        // are not composed while a session is open.
        if (activeSession != null) {
            HomeActiveWorkoutBanner(model = viewModel, entity = activeSession, onOpen = onResumeWorkout)
            return@Column
        }
        // A gym chosen by hand or by GPS shows its name; otherwise the GPS status explains why
        // none is chosen.
        val gymLabel = selectedLocation?.name ?: when (gpsStatus) {
            HomeGpsStatus.UPDATING -> "Locating…"
            HomeGpsStatus.RESOLVED_OTHER -> "Other location"
            HomeGpsStatus.UNAVAILABLE -> "GPS unavailable"
            HomeGpsStatus.IDLE -> "Choose gym"
        }
        // With no routine, the chip reads "Freestyle" and the start button "Start Workout".
        val routine = routineProgress?.routineWithItems?.routine
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            HomePickerChip(
                icon = Icons.Default.LocationOn,
                label = gymLabel,
                onClick = onOpenGymPicker,
                modifier = Modifier.weight(1f),
            )
            HomePickerChip(
                icon = Icons.Default.FitnessCenter,
                label = routine?.name ?: "Freestyle",
                onClick = onOpenRoutinePicker,
                modifier = Modifier.weight(1f),
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The square icon buttons share the start button's height, so the row lines up: 44 dp
            // in compact mode, 52 dp otherwise.
            val buttonHeight = if (compactMode) 44.dp else 52.dp
            OutlinedButton(
                onClick = onOpenSettings,
                modifier = Modifier.size(buttonHeight),
                shape = RoundedCornerShape(14.dp),
                contentPadding = PaddingValues(0.dp),
                border = BorderStroke(1.dp, SurfaceOutline),
            ) {
                Icon(Icons.AutoMirrored.Filled.MenuBook, contentDescription = "Exercises & Form Guides", tint = TextPrimary)
            }
            OutlinedButton(
                onClick = onStartRun,
                modifier = Modifier.size(buttonHeight),
                shape = RoundedCornerShape(14.dp),
                contentPadding = PaddingValues(0.dp),
                border = BorderStroke(1.dp, SurfaceOutline),
            ) {
                Icon(Icons.AutoMirrored.Filled.DirectionsRun, contentDescription = "Start run", tint = AccentBlue)
            }
            // A run routine with no gym opens the outdoor run screen instead of a session.
            val startLabel = routine?.let { "Start ${it.name}" } ?: "Start Workout"
            // startNewWorkout receives both navigation callbacks, so the view model, not this
            // screen, chooses where to go after starting.
            Button(
                onClick = { viewModel.startNewWorkout(onStarted = onResumeWorkout, onOpenOutdoorRun = onStartRun) },
                modifier = Modifier
                    .weight(1f)
                    .height(buttonHeight),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AccentEmerald, contentColor = BgDark),
                content = if (compactMode) startButtonContent(startLabel) else startButtonContentAlt(startLabel),
            )
        }
    }
}

// Opener for the gym or routine picker: an icon, a one-line label and a drop-down arrow.
@Composable
private fun HomePickerChip(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clip, background and border share one 12 dp shape, so ripple, fill and outline line up. The
    // label's weight(1f) pins the arrow to the end and ellipsizes long names. Both icons have null
    // content descriptions because the label carries the meaning.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(SurfaceElevated)
            .border(1.dp, SurfaceOutline, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = AccentEmerald)
        Text(
            text = label,
            style = MaterialTheme.typography.labelLarge,
            color = TextPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        Icon(Icons.Default.ArrowDropDown, contentDescription = null, modifier = Modifier.size(18.dp), tint = TextSecondary)
    }
}

// Banner for an active outdoor run; hidden while the tracker is idle.
@Composable
private fun HomeRunTrackerBanner(
    model: SetLogViewModel,
    onClick: () -> Unit,
) {
    // The tracker snapshot is read inside this composable, so its updates recompose only the
    // banner and not the whole bottom bar.
    val runSnapshot by model.runTrackerSnapshot.collectAsState()
    // Returning before emitting anything leaves no child in the parent Column, so its spacing adds
    // no gap while the tracker is idle.
    if (runSnapshot.phase == RunTrackingPhase.IDLE) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(AccentEmeraldDark)
            .border(1.dp, AccentEmerald, RoundedCornerShape(14.dp))
            .clickable(onClick = { onClick() })
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // A paused run gets its own wording; every other non-idle phase reads as in progress.
            Text(
                text = if (runSnapshot.phase == RunTrackingPhase.PAUSED) "Outdoor run paused" else "Outdoor run in progress",
                style = MaterialTheme.typography.titleSmall,
                color = AccentEmerald,
                fontWeight = FontWeight.SemiBold,
            )
            // Distance is shown with two decimals and a US decimal point, so 3.14159 miles reads
            // "3.14 mi". Duration and pace text follow, both from moving seconds.
            Text(
                text = String.format(
                    Locale.US,
                    "%.2f mi · %s · %s",
                    runSnapshot.distanceMiles,
                    RunMetricsEngine.formatDuration(runSnapshot.movingDurationSeconds),
                    RunMetricsEngine.formatPace(runSnapshot.distanceMiles, runSnapshot.movingDurationSeconds),
                ),
                style = MaterialTheme.typography.bodySmall,
                color = TextPrimary,
            )
        }
        Text(
            text = "Open →",
            color = AccentEmerald,
            fontWeight = FontWeight.Bold,
        )
    }
}

// Active-workout banner on the home screen: the status text and colours follow the rest timer,
// tapping the banner resumes the workout, and the buttons finish or resume it.
@Composable
private fun HomeActiveWorkoutBanner(
    model: SetLogViewModel,
    entity: WorkoutSessionEntity,
    onOpen: () -> Unit
) {
    // Timer ticks are read inside this banner, so each tick recomposes only the banner.
    val timerSnapshot by model.timerSnapshot.collectAsState()
    // A finished rest shows the time past its end with a plus sign, an unfinished one the time
    // remaining. A set shows its elapsed time, and any other phase a generic line.
    val statusText = when (timerSnapshot.phase) {
        TimerPhase.RESTING -> {
            if (timerSnapshot.isOverdue) {
                "Rest complete +${TimerFormatter.formatClock(timerSnapshot.overdueSeconds)}"
            } else {
                "Resting ${TimerFormatter.formatClock(timerSnapshot.remainingSeconds)}"
            }
        }

        TimerPhase.IN_SET -> "In Set · ${TimerFormatter.formatClock(timerSnapshot.elapsedSetSeconds)}"
        else -> "Workout in progress"
    }
    // Overdue status turns the fill and accent amber, and this depends only on isOverdue, not on
    // the phase.
    val bannerContainer = if (timerSnapshot.isOverdue) AccentAmberDark else AccentEmeraldDark
    val bannerAccent = if (timerSnapshot.isOverdue) AccentAmber else AccentEmerald
    // remember keeps the same lambda instances across timer-driven recompositions, so the
    // clickable and the buttons do not get a new callback on every tick. resume tells the view
    // model before it navigates.
    val resume: () -> Unit = remember(model, onOpen) {
        {
            model.resumeActiveWorkout()
            onOpen()
        }
    }
    val finish: () -> Unit = remember(model) {
        {
            model.finishActiveWorkout()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(bannerContainer)
            .border(1.dp, bannerAccent.copy(alpha = 0.6f), RoundedCornerShape(14.dp))
            .clickable(onClick = resume)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = statusText,
                color = bannerAccent,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold
            )
            // ifBlank covers both empty and whitespace-only location names.
            Text(
                text = entity.locationNameSnapshot.ifBlank { "Active session" },
                color = TextPrimary,
                style = MaterialTheme.typography.bodySmall
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Finish only calls the view model; unlike resume, it does not navigate.
            OutlinedButton(
                onClick = finish,
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp),
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(1.dp, bannerAccent.copy(alpha = 0.65f)),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = TextPrimary)
            ) {
                Text(
                    text = "Finish Now",
                    style = MaterialTheme.typography.labelMedium,
                    color = TextPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }

            // Weights of 1 and 1.3 give Resume about 57% of the width left after the 8 dp gap,
            // since 1.3 / 2.3 ≈ 0.57.
            Button(
                onClick = resume,
                modifier = Modifier
                    .weight(1.3f)
                    .height(44.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = bannerAccent)
            ) {
                Text(
                    text = "Resume Workout",
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/** 히스토리 행 구분선 색. */
private val HISTORY_ROW_DIVIDER_COLOR = TextPrimary.copy(alpha = 0.12f)

/**
 * 홈 최근 기록 한 줄 행 — 썸네일(본맵·수영뱃지·러닝 라우트) + 제목 + 메트릭 요약 + 오른쪽 장소·날짜.
 *
 * - [showDivider]: true 면 행 상단에 hairline 구분선 그림.
 * - 탭 동작: [HomeFeedRowUiModel.openRunId] 있으면 [onRunClick], 아니면 [onSessionClick].
 */
@Composable
private fun HomeHistoryRow(
    model: HomeFeedRowUiModel,
    showDivider: Boolean,
    onSessionClick: (String) -> Unit,
    onRunClick: (String) -> Unit,
) {
    // The divider lies at the row's top, inset 16 dp on each side and 0.5 dp thick. Centring it at
    // half the thickness keeps the whole stroke inside the row. At 3x density that means a 1.5 px
    // stroke centred at 0.75 px with 48 px insets.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .drawBehind {
                if (showDivider) {
                    val insetPx = 16.dp.toPx()
                    val thicknessPx = 0.5.dp.toPx()
                    val centerY = thicknessPx / 2f
                    drawLine(
                        color = HISTORY_ROW_DIVIDER_COLOR,
                        start = Offset(insetPx, centerY),
                        end = Offset(size.width - insetPx, centerY),
                        strokeWidth = thicknessPx,
                    )
                }
            }
            .clickable {
                // A run id takes precedence over a session id. When neither is present, the tap
                // shows a ripple but opens nothing.
                when {
                    model.openRunId != null -> onRunClick(model.openRunId)
                    model.openSessionId != null -> onSessionClick(model.openSessionId)
                }
            }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 좌측 — 본맵 · 수영 뱃지 · 러닝 라우트.
        when (model.thumbnailKind) {
            HomeFeedThumbnailKind.SWIM -> MiniSwimBadge()
            // A run thumbnail draws the row's route preview coordinates, and a body map shades
            // muscles from the row's muscle heat.
            HomeFeedThumbnailKind.RUN -> MiniRunBadgePreview(normalizedCoords = model.routePreview.coords)
            HomeFeedThumbnailKind.BODY_MAP -> MiniWorkoutBodyMap(muscleHeat = model.muscleHeat)
        }

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(
                text = model.title,
                style = MaterialTheme.typography.bodyLarge,
                color = TextPrimary,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank metrics line is left out, so the title stands alone.
            if (model.metricsLine.isNotBlank()) {
                Text(
                    text = model.metricsLine,
                    style = MaterialTheme.typography.labelMedium,
                    color = TextSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // 오른쪽 — 장소 + 날짜·시간.
        Column(
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.End,
        ) {
            // The right column has no weight, so Row measures it before the weighted middle
            // column. A long location tag therefore takes width from the title, and its own
            // overflow is simply clipped.
            Text(
                text = model.locationTag,
                style = MaterialTheme.typography.labelMedium,
                color = TextPrimary.copy(alpha = 0.8f),
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
            Text(
                text = model.dateTimeStr,
                style = MaterialTheme.typography.labelSmall,
                color = TextSecondary,
                maxLines = 1,
            )
        }
    }
}
