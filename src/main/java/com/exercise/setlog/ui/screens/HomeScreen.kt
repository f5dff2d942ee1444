package com.exercise.setlog.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import android.content.res.Configuration
import com.exercise.setlog.domain.WeeklyGoalType
import com.exercise.setlog.domain.WeeklyGoalsEngine
import com.exercise.setlog.ui.components.DataSyncSheet
import com.exercise.setlog.ui.components.GymPickerSheet
import com.exercise.setlog.ui.components.RoutinePickerSheet
import com.exercise.setlog.ui.components.WeeklyGoalsSheet
import com.exercise.setlog.ui.theme.bgDark
import com.exercise.setlog.ui.theme.surfaceOutline
import com.exercise.setlog.ui.viewmodel.HomeFeedRowUiModel
import com.exercise.setlog.ui.viewmodel.HomeRoutineSelection
import com.exercise.setlog.ui.viewmodel.SetLogViewModel
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

private val HOME_FILTER_HEADER_FMT =
    DateTimeFormatter.ofPattern("EEE, MMM d", Locale.US)
/**
 * Built once at file level instead of on every recomposition.
 */
private val HOME_ROW_DIVIDER_COLOR = surfaceOutline.copy(alpha = 0.45f)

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
    val hasLocationPermission by viewModel.hasLocationPermission.collectAsState()
    val gpsStatus by viewModel.homeGpsStatus.collectAsState()
    val routineRecommendation by viewModel.routineRecommendation.collectAsState()
    val routines by viewModel.routines.collectAsState()
    val routineSelection by viewModel.homeRoutineSelection.collectAsState()
    val companionState by viewModel.companionState.collectAsState()

    val selectedLocation = locations.find { it.id == selectedLocationId }
    // Copying the delegated state into plain locals lets the `when` below smart-cast `selection`
    // to `Specific`, which a `by` property does not allow.
    val recommendation = routineRecommendation
    val selection = routineSelection
    // A `Specific` id missing from `allProgress` falls back to the recommended routine rather than
    // to freestyle.
    val selectedRoutineProgress = remember(recommendation, selection) {
        when (selection) {
            HomeRoutineSelection.Freestyle -> null
            is HomeRoutineSelection.Specific ->
                recommendation.allProgress.find { it.routineWithItems.routine.id == selection.routineId }
                    ?: recommendation.recommended
            HomeRoutineSelection.AutoRecommended -> recommendation.recommended
        }
    }
    // Any null result, not only the `Freestyle` branch, makes the screen treat the selection as
    // freestyle.
    val isFreestyle = selectedRoutineProgress == null
    var showGymPicker by remember { mutableStateOf(false) }
    var showDataSyncSheet by remember { mutableStateOf(false) }
    var showWeeklyGoalsSheet by remember { mutableStateOf(false) }
    var showQuickAddGym by remember { mutableStateOf(false) }
    var showRoutinePicker by remember { mutableStateOf(false) }
    // Plain `remember`, not `rememberSaveable`, so the date and chip filters and the sheet flags
    // are lost when the activity is recreated, for example on rotation.
    var selectedActivityDate by remember { mutableStateOf<LocalDate?>(null) }
    var selectedChipFilterId by remember { mutableStateOf<String?>(null) }
    // Goal type preset passed to the weekly goals sheet (null = none).
    var weeklyGoalsPresetType by remember { mutableStateOf<WeeklyGoalType?>(null) }

    val routinesById = homeFeed.routinesById
    val weeklyGoalProgress = homeFeed.weeklyGoalProgress
    val stripChips = homeFeed.stripChips
    val heatmapData = homeFeed.heatmapData
    // The chip is looked up by id on every change of `stripChips`. If that chip disappears, the
    // filter quietly becomes null while `selectedChipFilterId` keeps the old id.
    val activeChipFilter = remember(selectedChipFilterId, stripChips) {
        selectedChipFilterId?.let { chipId -> stripChips.find { it.id == chipId } }
    }
    // `routinesById` is a key because the goal matching reads it, so a routine change must
    // refilter.
    val visibleFeedRows = remember(
        homeFeed.rows, selectedActivityDate, activeChipFilter, routinesById,
    ) {
        // With no filter the original list is returned unfiltered.
        if (selectedActivityDate == null && activeChipFilter == null) {
            homeFeed.rows
        } else {
            // Date and chip filters combine with AND. For a row on 2024-05-06, selecting
            // 2024-05-07 hides it whatever the chip.
            homeFeed.rows.filter { row ->
                (selectedActivityDate == null || row.localDate == selectedActivityDate) &&
                    (activeChipFilter == null || when {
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

    Scaffold(
        bottomBar = {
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
        },
        containerColor = bgDark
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
            // Fixed string keys keep the header, banner and heatmap items distinct from feed rows,
            // whose keys come from `row.key`.
            item(key = "home_top_header") {
                HomeTopHeader(
                    onOpenDataSync = { showDataSyncSheet = true },
                )
            }
            if (companionState.isRunning) {
                item(key = "desktop_companion_banner") {
                    CompanionBanner(
                        onOpenDataSync = { showDataSyncSheet = true },
                        onStop = { viewModel.stopCompanion() },
                        serverUrl = companionState.serverUrl,
                    )
                }
            }
            item(key = "activity_heatmap_card") {
                ActivityHeatmapCard(
                    data = heatmapData,
                    stripChips = stripChips,
                    routinesById = routinesById,
                    selectedChip = activeChipFilter,
                    onOpenProgress = onOpenProgress,
                    selectedDate = selectedActivityDate,
                    selectedChipId = selectedChipFilterId,
                    onDateSelected = { date ->
                        selectedActivityDate = if (selectedActivityDate == date) null else date
                    },
                    onChipSelected = { chipId ->
                        selectedChipFilterId = chipId?.takeIf { it != selectedChipFilterId }
                    },
                    onChipLongPress = { chip ->
                        weeklyGoalsPresetType = chip.filterGoal.type
                        showWeeklyGoalsSheet = true
                    },
                )
            }
            // Filter header shown while a chip or date filter is active
            if (activeChipFilter != null || selectedActivityDate != null) {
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

            // The empty card appears both for an empty feed and when the filters exclude every
            // row. It gets the filters so it can reflect them.
            if (visibleFeedRows.isEmpty()) {
                item(key = "empty_feed") {
                    EmptyFeedCard(
                        modifier = Modifier.padding(horizontal = 20.dp),
                        chip = activeChipFilter,
                        date = selectedActivityDate,
                    )
                }
            } else {
                // `row.key` must be unique across visible rows, because LazyColumn throws on a
                // duplicate key. Stable keys also keep item state when filtering reorders rows.
                itemsIndexed(
                    items = visibleFeedRows,
                    key = { _, row -> row.key },
                ) { index, row ->
                    Column(modifier = Modifier.padding(horizontal = 20.dp)) {
                        when (row) {
                        is HomeFeedRowUiModel.WorkoutDay -> WorkoutDaySummaryRow(
                            session = row.session,
                            exercisesById = row.exercisesById,
                            recordsForDay = row.records,
                            durationProvider = row.durationProvider,
                            onClick = {
                                onOpenWorkoutDetail(row.dateKey)
                            }
                        )

                        is HomeFeedRowUiModel.RunDay -> RunDaySummaryRow(
                            run = row.run,
                            durationProvider = row.durationProvider,
                            onClick = { onOpenRunDetail(row.runId) }
                        )

                        is HomeFeedRowUiModel.ComboDay -> HomeComboCard(
                            row = row,
                            durationProvider = row.durationProvider,
                            onOpenWorkoutDetail = {
                                onOpenWorkoutDetail(row.workoutRow.session.dateKey)
                            },
                            onOpenRunDetail = { onOpenRunDetail(row.runRow.run.id) }
                        )
                        }
                    }
                    // Dividers go only between rows. With 3 rows, indices 0 and 1 get one and
                    // index 2 does not.
                    if (index < visibleFeedRows.lastIndex) {
                        androidx.compose.material3.HorizontalDivider(
                            modifier = Modifier.padding(horizontal = 20.dp),
                            thickness = 0.5.dp,
                            color = HOME_ROW_DIVIDER_COLOR
                        )
                    }
                }
            }
        }
    }

    // The dialog closes right after save is requested. The new gym becomes the home location only
    // inside the save callback.
    if (showQuickAddGym) {
        QuickAddGymDialog(
            hasLocationPermission = hasLocationPermission,
            onRequestLocationPermission = onRequestLocationPermission,
            onGeocode = { query -> viewModel.geocodeAddress(query) },
            onDismiss = { showQuickAddGym = false },
            onSaveGym = { name, useCurrentLocation, coordinates ->
                viewModel.addOrUpdateGym(name, useCurrentLocation, coordinates) { saved ->
                    viewModel.selectHomeLocation(saved.id)
                }
                showQuickAddGym = false
            }
        )
    }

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

    if (showRoutinePicker) {
        // Exercises are collected only while the picker is shown. Collection stops when the sheet
        // closes.
        val exercises by viewModel.exercises.collectAsState()
        // The map is rebuilt only when the exercise list changes. On a duplicate id, `associateBy`
        // keeps the last entry.
        val exercisesById = remember(exercises) { exercises.associateBy { it.id } }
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

    if (showDataSyncSheet) {
        DataSyncSheet(
            model = viewModel,
            onDismiss = { showDataSyncSheet = false }
        )
    }
    // Dismissal resets the preset so a later opening does not inherit the previous goal type.
    if (showWeeklyGoalsSheet) {
        WeeklyGoalsSheet(
            progress = weeklyGoalProgress,
            routines = routines,
            presetType = weeklyGoalsPresetType,
            onAddGoal = { goal -> viewModel.addWeeklyGoal(goal) },
            onUpdateTarget = { id, target -> viewModel.updateWeeklyGoalTarget(id, target) },
            onDeleteGoal = { id -> viewModel.deleteWeeklyGoal(id) },
            onDismiss = {
                showWeeklyGoalsSheet = false
                weeklyGoalsPresetType = null
            },
        )
    }
}
