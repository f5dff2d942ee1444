/*
 * Draws the workout in progress from the flows of SetLogViewModel, which are collected here as
 * Compose state. The session's ordered exercises are split into three parts using the active
 * input's sessionExerciseId: the active exercise, the other exercises of today, and the routine
 * slots not yet started. These parts fill a LazyColumn, and the logging dock sits in the bottom
 * bar. Remembered flags and nullable holders decide which sheet or dialog is drawn after the
 * Scaffold. Every sheet and dialog sends its result to a viewModel method and clears its own
 * holder, so it leaves composition. The top-level composable lambdas are fixed slot contents for
 * the app bar, buttons and list.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.exercise.setlog.ui.theme.AccentEmerald
import com.exercise.setlog.ui.theme.TextPrimary
import com.exercise.setlog.ui.theme.TextSecondary
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.clickable
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.RoutineItemEntity
import com.exercise.setlog.data.model.SessionExerciseWithDetails
import com.exercise.setlog.data.model.SetEntryEntity
import com.exercise.setlog.domain.MuscleGroup
import com.exercise.setlog.timer.TimerPhase
import com.exercise.setlog.ui.components.BottomControlsBelowMessages
import com.exercise.setlog.ui.components.GymPickerSheet
import com.exercise.setlog.ui.theme.BgDark
import com.exercise.setlog.ui.theme.SurfaceDark
import com.exercise.setlog.ui.viewmodel.SetLogViewModel
import kotlinx.coroutines.delay

/**
 * Back-arrow content for the app bar's navigation slot. As a top-level value, the same lambda
 * instance is passed on each recomposition.
 */
internal val ActiveWorkoutScreenLambda1: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = TextPrimary)
}

/**
 * Finish label in accent color, typed as a RowScope lambda so it can be passed as a button's
 * content.
 */
internal val ActiveWorkoutScreenLambda2: @Composable RowScope.() -> Unit =  {
    Text("Finish", color = AccentEmerald, fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold)
}

/**
 * Empty-state row for the list, used only when there is no active input, no remaining routine slot
 * and no other exercise today.
 */
internal val ActiveWorkoutScreenLambda3: @Composable LazyItemScope.() -> Unit = {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 64.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Alpha 0.7 tones down the accent color for this decorative icon, which has no content
        // description.
        Icon(
            Icons.Default.FitnessCenter,
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = AccentEmerald.copy(alpha = 0.7f),
        )
        Text("Ready to start", color = TextPrimary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge)
        Text("Pick an exercise below to begin", color = TextSecondary,
            style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Icon for the active exercise's options button. It has a content description because it carries
 * the action.
 */
internal val ActiveWorkoutScreenLambda4: @Composable () -> Unit =  {
    Icon(
        Icons.Default.MoreHoriz,
        contentDescription = "Exercise options",
        modifier = Modifier.size(22.dp),
        tint = TextSecondary,
    )
}

/**
 * Close content for the TextButton that ends ActiveExerciseOptionsSheet.
 */
internal val ActiveWorkoutScreenLambda5: @Composable RowScope.() -> Unit =  {
    Icon(Icons.Default.Close, contentDescription = "Close", tint = TextPrimary)
}

internal val ActiveWorkoutScreenLambda6: @Composable () -> Unit =  {
    Text("Done", color = TextPrimary, fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold)
}

internal val ActiveWorkoutScreenLambda7: @Composable () -> Unit =  {
    Text("Cancel", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

internal val ActiveWorkoutScreenLambda8: @Composable RowScope.() -> Unit =  {
    Icon(Icons.Default.Close, contentDescription = "Close", tint = TextPrimary)
}

internal val ActiveWorkoutScreenLambda9: @Composable () -> Unit =  {
    Text("Done", color = TextPrimary, fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold)
}

internal val ActiveWorkoutScreenLambda10: @Composable () -> Unit =  {
    Text("Cancel", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

internal val ActiveWorkoutScreenLambda11: @Composable RowScope.() -> Unit =  {
    Icon(Icons.Default.Close, contentDescription = "Close", tint = TextPrimary)
}

internal val ActiveWorkoutScreenLambda12: @Composable RowScope.() -> Unit =  {
    Text("Done", color = TextPrimary, fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold)
}

/**
 * Same as the other Done labels, except that maxLines = 1 keeps the word on a single line in a
 * narrow row.
 */
internal val ActiveWorkoutScreenLambda13: @Composable RowScope.() -> Unit =  {
    Text("Done", color = TextPrimary, fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold, maxLines = 1)
}

internal val ActiveWorkoutScreenLambda14: @Composable RowScope.() -> Unit =  {
    Text("Cancel", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * The workout in progress: the gym and elapsed time on top, the active exercise with its sets,
 * the routine's slots still to do ("Up Next"), the other exercises of today and, at the bottom,
 * the dock that logs sets. The sheets and dialogs the parts open are drawn here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActiveWorkoutScreen(
    viewModel: SetLogViewModel,
    onBack: () -> Unit,
    onFinish: () -> Unit,
    onOpenFormAnalysis: (String) -> Unit,
    onOpenOutdoorRun: (Boolean) -> Unit,
    onManageGyms: () -> Unit,
    onRequestLocationPermission: () -> Unit,
) {
    // These four stay as State holders instead of `by` delegates because they are handed to child
    // composables (title, body, list items), which read .value themselves.
    val sessionDetails = viewModel.activeSessionDetails.collectAsState()
    val activeInput = viewModel.activeInput.collectAsState()
    val timer = viewModel.timerSnapshot.collectAsState()
    val timerPrefs = viewModel.timerPrefs.collectAsState()
    // Delegated values. Reading them here makes this function recompose when they change.
    val routines by viewModel.routines.collectAsState()
    val exercises by viewModel.exercises.collectAsState()
    val usageStats by viewModel.usageStats.collectAsState()
    val locations by viewModel.locations.collectAsState()
    val historyExercise by viewModel.historySheetExercise.collectAsState()
    val historyItems by viewModel.historySheetItems.collectAsState()

    // UI-only overlay flags, remembered with remember, not rememberSaveable, so they reset when
    // this composable leaves composition.
    val showExerciseSearch = remember { mutableStateOf(false) }
    // Non-null while a routine muscle slot's search is open. It holds the slot and the muscle
    // group the search starts filtered to.
    val activeMuscleSlotSearch = remember { mutableStateOf<Pair<RoutineItemEntity, MuscleGroup>?>(null) }
    val showGymPicker = remember { mutableStateOf(false) }
    val showQuickAddGym = remember { mutableStateOf(false) }
    val showExerciseOptions = remember { mutableStateOf(false) }
    // Null means no note dialog. Otherwise it holds the dialog's starting text, pin state and edit
    // mode.
    val noteDialogState = remember { mutableStateOf<NoteDialogState?>(null) }
    val showEquipmentDialog = remember { mutableStateOf(false) }
    val showCalibration = remember { mutableStateOf(false) }
    val showTreadmillStatsSheet = remember { mutableStateOf(false) }
    // The set being edited and its exercise type. Setting it to null closes EditSetDialog.
    val setBeingEdited = remember { mutableStateOf<Pair<SetEntryEntity, ExerciseType>?>(null) }

    val session = sessionDetails.value
    val input = activeInput.value
    val orderedExercises = session?.orderedExercises.orEmpty()
    // The active exercise is the one whose session exercise id equals the input's
    // sessionExerciseId. Everything else goes to otherExercisesToday, so the two never hold the
    // same exercise.
    val activeSessionExerciseDetails = orderedExercises.firstOrNull { it.sessionExercise.id == input?.sessionExerciseId }
    val otherExercisesToday = orderedExercises.filter { it.sessionExercise.id != input?.sessionExerciseId }
    // Routine of the session, looked up by routineId. It is null if the session has no routine or
    // the list lacks it. Slot example: slot A has exerciseId 5 and slot B is a muscle slot with a
    // null exerciseId; a freely started exercise 5 clears A through the id match, while B stays
    // until some session exercise has routineItemId == B.id.
    val activeRoutine = session?.session?.routineId?.let { id -> routines.firstOrNull { it.routine.id == id } }
    // A slot is done once a session exercise was started from it or for its exercise.
    val remainingRoutineSlots = activeRoutine?.orderedItems.orEmpty().filter { slot ->
        orderedExercises.none { it.sessionExercise.routineItemId == slot.id || (slot.exerciseId != null && it.exercise.id == slot.exerciseId) }
    }
    // Keyed on exercises, so the id map is rebuilt only when the exercise list changes.
    val exercisesById = remember(exercises) { exercises.associateBy { it.id } }
    // The gym label counts only when a locationId is set; a name snapshot without a location id
    // gives null.
    val gymLabel = session?.session?.takeIf { it.locationId != null }?.locationNameSnapshot

    // The workout clock starts with the first work: a timed set or a logged one.
    val hasWorkoutTimerStarted = orderedExercises.any { it.sets.isNotEmpty() } || timer.value.phase == TimerPhase.IN_SET
    // Holds the elapsed seconds shown in the title. Being remembered, it keeps its last value
    // across recompositions.
    val elapsedWorkoutSec = remember { mutableLongStateOf(0L) }
    val startedAt = session?.session?.startedAt
    // The effect restarts whenever startedAt or the started flag changes. If either condition
    // fails, the loop exits at once and the shown value stays where it was (0 before the first
    // start).
    LaunchedEffect(startedAt, hasWorkoutTimerStarted) {
        while (startedAt != null && hasWorkoutTimerStarted) {
            // Example: startedAt 95 000 ms before now gives 95 s. A startedAt ahead of the device
            // clock would go negative and is clamped to 0.
            elapsedWorkoutSec.longValue = ((System.currentTimeMillis() - startedAt) / 1000L).coerceAtLeast(0L)
            delay(1000L)
        }
    }
    // Remembered per viewModel so the same lambda is passed down each time. It refreshes usage
    // stats before the flag opens the search sheet that receives usageStats.
    val openExerciseSearch = remember(viewModel) { { viewModel.refreshUsageStats(); showExerciseSearch.value = true } }

    Scaffold(
        containerColor = BgDark,
        topBar = {
            TopAppBar(
                title = { ActiveWorkoutTitle(sessionDetails, showGymPicker, hasWorkoutTimerStarted, elapsedWorkoutSec).invoke() },
                navigationIcon = { ActiveWorkoutNavigationIcon(onBack) },
                actions = { ActiveWorkoutFinishButton(viewModel, onFinish) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BgDark)
            )
        },
        bottomBar = {
            BottomControlsBelowMessages {
                // The dock receives showTreadmillStatsSheet as a holder. The TreadmillStatsSheet
                // block near the end of this function reads that flag.
                ActiveWorkoutScreenBody(
                    activeInput, timer, activeRoutine, activeSessionExerciseDetails, otherExercisesToday,
                    onOpenFormAnalysis, openExerciseSearch, viewModel, onOpenOutdoorRun, timerPrefs, sessionDetails,
                    showTreadmillStatsSheet
                )
            }
        }
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            // The active exercise's rows appear only while there is an active input.
            if (input != null) {
                activeExerciseItem(
                    input, activeSessionExerciseDetails, viewModel, timer, sessionDetails, showExerciseOptions,
                    noteDialogState, showEquipmentDialog, setBeingEdited
                )
            }
            // Up Next shows only for a routine with slots left. Keys are slot ids, so rows keep
            // their identity as done slots drop out of the list.
            if (activeRoutine != null && remainingRoutineSlots.isNotEmpty()) {
                upNextTitle(activeRoutine.routine.name)
                // Each row gets the whole remaining list plus its index and looks up its own slot.
                itemsIndexed(remainingRoutineSlots, key = { _, slot -> slot.id }) { index, _ ->
                    ActiveWorkoutItemContent(remainingRoutineSlots, viewModel, exercisesById, gymLabel, activeMuscleSlotSearch)
                        .invoke(this, index)
                }
            }
            if (otherExercisesToday.isNotEmpty()) {
                // A fixed key keeps the header's identity separate from the session exercise id
                // keys below.
                item(key = "today_header") {
                    // The header count is the total number of sets over the other exercises. For
                    // example, 3 sets and 4 sets give 7.
                    ActiveWorkoutSectionHeader(remainingRoutineSlots, activeInput, "Today", otherExercisesToday.sumOf { it.sets.size })
                        .invoke(this)
                }
                // Rows are keyed by session exercise id, so a row keeps its state when the active
                // exercise changes and the list reshuffles.
                items(otherExercisesToday.size, key = { otherExercisesToday[it].sessionExercise.id }) { index ->
                    SessionExerciseItemContent(otherExercisesToday, viewModel, setBeingEdited).invoke(this, index)
                }
            }
            // Shown only when all three sections above are absent.
            if (input == null && remainingRoutineSlots.isEmpty() && otherExercisesToday.isEmpty()) {
                item(content = ActiveWorkoutScreenLambda3)
            }
        }
    }

    // Either entry opens the same sheet: the plain search flag, or a muscle slot chosen in Up
    // Next.
    if (showExerciseSearch.value || activeMuscleSlotSearch.value != null) {
        // A muscle slot of the routine opens the search filtered to its group and fills that slot.
        val slotSearch = activeMuscleSlotSearch.value
        // Closing clears both triggers, so the sheet closes whichever one opened it.
        val close = { showExerciseSearch.value = false; activeMuscleSlotSearch.value = null }
        // On a pick, the sheet closes before selectOrCreateExercise runs. The slot's id is passed
        // for a muscle-slot search, and null for a plain one. doneTodayExerciseIds includes the
        // active exercise.
        FuzzyExerciseSearchSheet(
            exercises = exercises,
            usageStats = usageStats,
            onDismiss = close,
            onSelectExisting = { ex -> close(); viewModel.selectOrCreateExercise(ex.name, ex.type, ex, slotSearch?.first?.id) },
            onCreateNew = { name, type -> close(); viewModel.selectOrCreateExercise(name, type, null, slotSearch?.first?.id) },
            onOpenGuide = { ex -> onOpenFormAnalysis(ex.name) },
            initialMuscleFilter = slotSearch?.second,
            currentGymName = session?.session?.locationNameSnapshot,
            doneTodayExerciseIds = orderedExercises.map { it.exercise.id }.toSet()
        )
    }
    if (showGymPicker.value) {
        // Picking a gym or using the current location calls changeActiveSessionLocation. The
        // current-location action does nothing while gpsMatch holds null.
        GymPickerSheet(
            title = "Workout gym",
            locations = locations,
            selectedId = session?.session?.locationId,
            onSelect = { viewModel.changeActiveSessionLocation(it) },
            // The gym the last GPS fix matched, if any, becomes the workout's.
            onUseCurrentLocation = { viewModel.gpsMatch.value?.let { viewModel.changeActiveSessionLocation(it.location) } },
            onQuickAddGym = { showQuickAddGym.value = true },
            onManageGyms = onManageGyms,
            onDismiss = { showGymPicker.value = false }
        )
    }
    // As on home, but the saved gym becomes the workout's.
    if (showQuickAddGym.value) {
        // onDismiss clears the flag. The trailing lambda receives the saved gym and sets it on the
        // active session.
        QuickAddGymDialog(viewModel, onRequestLocationPermission, onDismiss = { showQuickAddGym.value = false }) { saved ->
            viewModel.changeActiveSessionLocation(saved)
        }
    }
    // The sheet is drawn only while the flag is set and an active exercise exists.
    if (showExerciseOptions.value && activeSessionExerciseDetails != null) {
        ActiveExerciseOptionsSheet(
            details = activeSessionExerciseDetails,
            onHistory = { viewModel.openExerciseHistory(activeSessionExerciseDetails.exercise) },
            onGuide = { onOpenFormAnalysis(activeSessionExerciseDetails.exercise.name) },
            onRemove = { viewModel.deleteSessionExercise(activeSessionExerciseDetails) },
            onDismiss = { showExerciseOptions.value = false }
        )
    }
    // Remove is offered only when editing an existing, non-blank note. It saves empty text and
    // keeps the note's pin state. Save and remove both clear the holder.
    noteDialogState.value?.let { note ->
        ExerciseNoteDialog(
            exerciseName = input?.exercise?.name.orEmpty(),
            initialText = note.initialText,
            initialPinned = note.initialPinned,
            isEdit = note.isEditingExisting,
            onDismiss = { noteDialogState.value = null },
            onSave = { text, pinned, moved -> viewModel.saveNote(text, pinned, moved); noteDialogState.value = null },
            onRemove = if (note.isEditingExisting && note.initialText.isNotBlank()) {
                { viewModel.saveNote("", note.initialPinned); noteDialogState.value = null }
            } else null
        )
    }
    // One entry point covers both equipment dialogs. Which one shows is decided below on every
    // recomposition.
    if (input != null && (showEquipmentDialog.value || showCalibration.value)) {
        // Decides whether the exercise's equipment category can be calibrated, which gates both
        // the direct jump to calibration and the shortcut in the settings dialog.
        val calibratable = input.exercise.equipmentCategory.supportsMachineCalibration
        // An anomaly goes straight to the calibration; otherwise settings first, calibration one tap away.
        if (showCalibration.value || (calibratable && input.detectedAnomaly != null)) {
            // Example: a calibratable exercise with a detected anomaly shows this dialog even when
            // only showEquipmentDialog is set. A non-calibratable one with an anomaly gets
            // MachineSettingDialog. Dismiss and save clear both flags.
            MachineCalibrationDialog(
                exerciseName = input.exercise.name,
                equipmentCategory = input.exercise.equipmentCategory,
                gymName = session?.session?.locationNameSnapshot.orEmpty(),
                currentMachineName = input.machineName,
                availableMachines = input.availableMachinesAtGym,
                defaultMultiplier = input.weightMultiplier,
                defaultOffsetLbs = input.weightOffsetLbs,
                defaultStep = input.weightStep,
                defaultGymCable = input.isGymCableDefaultActive,
                anomaly = input.detectedAnomaly,
                onSwitchMachine = { viewModel.selectMachineVariant(it) },
                onDismiss = { showCalibration.value = false; showEquipmentDialog.value = false },
                onSave = { name, relabel, multiplier, offset, step, gymCable ->
                    viewModel.saveMachineCalibration(name, relabel, multiplier, offset, step, gymCable)
                    showCalibration.value = false; showEquipmentDialog.value = false
                }
            )
        } else {
            // With no profile, the list is empty, so the first saved setting becomes the only one.
            val settings = input.profile?.settings.orEmpty()
            // A saved setting replaces any entry with the same key, and new ones are appended. For
            // example, [seat=3, pin=5] plus seat=4 gives [pin=5, seat=4].
            MachineSettingDialog(
                setting = null,
                isMachine = calibratable,
                showCalibrationShortcut = calibratable,
                onOpenCalibration = { showEquipmentDialog.value = false; showCalibration.value = true },
                onDismiss = { showEquipmentDialog.value = false },
                onSave = { setting ->
                    viewModel.saveMachineSettings(settings.filter { it.key != setting.key } + setting)
                    showEquipmentDialog.value = false
                },
                onRemove = null
            )
        }
    }
    // Destructures the set and its exercise type. Save, delete and dismiss all clear the holder,
    // which closes the dialog.
    setBeingEdited.value?.let { (set, type) ->
        EditSetDialog(
            set = set,
            exerciseType = type,
            onDismiss = { setBeingEdited.value = null },
            onSave = { weight, reps, miles, seconds, note ->
                viewModel.updateExistingSet(set, weight, reps, miles, seconds, note)
                setBeingEdited.value = null
            },
            onDelete = { viewModel.deleteExistingSet(set); setBeingEdited.value = null }
        )
    }
    // Needs an active input, whose distance and duration fill the sheet's starting values.
    if (showTreadmillStatsSheet.value && input != null) {
        TreadmillStatsSheet(
            initialDistance = input.distanceMiles,
            initialDurationMin = input.durationMinutes,
            onDismiss = { showTreadmillStatsSheet.value = false },
            onSave = { miles, seconds, incline, avgHr, peakSpeed, calories ->
                viewModel.logRichTreadmillRun(miles, seconds, incline, avgHr, peakSpeed, calories)
                showTreadmillStatsSheet.value = false
            }
        )
    }
    // Driven by the viewModel's historySheetExercise, not a local flag. openExerciseHistory shows
    // it and closeExerciseHistory hides it.
    historyExercise?.let { exercise ->
        ExerciseHistorySheet(exercise, historyItems, onDismiss = { viewModel.closeExerciseHistory() })
    }
}

/** What the options button of the active exercise offers: its history, its form guide, removing it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ActiveExerciseOptionsSheet(
    details: SessionExerciseWithDetails,
    onHistory: () -> Unit,
    onGuide: () -> Unit,
    onRemove: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Dismissing the sheet calls onDismiss, which the caller uses to clear showExerciseOptions.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = SurfaceDark) {
        Column(Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
            Text(
                details.exercise.name, color = TextPrimary, fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(horizontal = 16.dp)
            )
            // Each row calls onDismiss before its action, so the sheet closes first and then the
            // action runs.
            OptionRow(Icons.Default.History, "History") { onDismiss(); onHistory() }
            OptionRow(Icons.AutoMirrored.Filled.MenuBook, "Form guide") { onDismiss(); onGuide() }
            OptionRow(Icons.Default.Delete, "Remove from workout") { onDismiss(); onRemove() }
            // Right-aligned close button. It only dismisses the sheet.
            TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End), content = ActiveWorkoutScreenLambda5)
        }
    }
}

/**
 * One option row of the sheet. The whole list item is the click target, and the icon has no
 * content description because the label names the action.
 */
@Composable
private fun OptionRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(label) },
        leadingContent = { Icon(icon, contentDescription = null) },
        colors = ListItemDefaults.colors(containerColor = SurfaceDark),
        modifier = Modifier.clickable(onClick = onClick)
    )
}
