/*
 * Builds the bottom dock of an active workout from state holders the caller passes in, reading
 * them during composition so the dock recomposes as they change. A top divider shows the rest
 * timer state, and an undo row appears while a logged set can still be taken back. Below that, the
 * dock shows one of two layouts: a button to pick an exercise when no exercise input exists, or
 * ActiveThumbDock. Every ActiveThumbDock action is wrapped in a remembered lambda that forwards to
 * SetLogViewModel, the outdoor-run or form-guide callbacks, or the treadmill stats flag.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.exercise.setlog.data.model.RoutineKind
import com.exercise.setlog.data.model.RoutineWithItems
import com.exercise.setlog.data.model.SessionExerciseWithDetails
import com.exercise.setlog.data.model.WorkoutSessionWithDetails
import com.exercise.setlog.data.prefs.TimerPrefs
import com.exercise.setlog.timer.RestTimerSnapshot
import com.exercise.setlog.timer.TimerPhase
import com.exercise.setlog.ui.components.ComposableSingletonsSetLogSheetsKt
import com.exercise.setlog.ui.theme.AccentAmber
import com.exercise.setlog.ui.theme.AccentBlue
import com.exercise.setlog.ui.theme.AccentEmerald
import com.exercise.setlog.ui.theme.BgDark
import com.exercise.setlog.ui.theme.SurfaceDark
import com.exercise.setlog.ui.theme.SurfaceOutline
import com.exercise.setlog.ui.theme.TextSecondary
import com.exercise.setlog.ui.viewmodel.ActiveExerciseInput
import com.exercise.setlog.ui.viewmodel.SetLogViewModel

/**
 * Receives timer, input, prefs and session data as State holders rather than plain values, so
 * reading them here ties this composable's recomposition to their updates.
 */
@Composable
internal fun ActiveWorkoutScreenBody(
    activeInput: State<ActiveExerciseInput?>,
    timer: State<RestTimerSnapshot>,
    activeRoutine: RoutineWithItems?,
    activeSessionExerciseDetails: SessionExerciseWithDetails?,
    otherExercisesToday: List<SessionExerciseWithDetails>,
    onOpenFormGuide: (String) -> Unit,
    openExerciseSearch: () -> Unit,
    viewModel: SetLogViewModel,
    onOpenOutdoorRun: (Boolean) -> Unit,
    timerPrefs: State<TimerPrefs>,
    sessionDetails: State<WorkoutSessionWithDetails?>,
    showTreadmillStatsSheet: MutableState<Boolean>,
) {
    // Read once so the border flags and the branch below all see the same input value within one
    // composition.
    val input = activeInput.value
    // With no active input the border stays neutral, even when the timer phase is IN_SET.
    val timerInSet = input != null && timer.value.phase == TimerPhase.IN_SET
    val timerOverdue = input != null && timer.value.isOverdue
    // The dock's top border highlights a running set or an overdue rest.
    val dockTopBorder = when {
        // A running set takes priority over an overdue rest, so the border is blue when both flags
        // hold.
        timerInSet -> AccentBlue
        timerOverdue -> AccentAmber
        else -> SurfaceOutline
    }
    // For example, an overdue rest gives a 1.5dp amber line, and an idle timer gives a 1dp
    // outline-colored line.
    val dockTopBorderWidth = if (timerInSet || timerOverdue) 1.5.dp else 1.dp
    // The background comes before the inset paddings, so the surface color also fills the area
    // under the navigation bar and keyboard insets.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(SurfaceDark)
            .navigationBarsPadding()
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Placed first in the column so it forms the dock's top edge.
        HorizontalDivider(
            thickness = dockTopBorderWidth,
            color = dockTopBorder
        )
        // The set just logged can be taken back until the row is dismissed.
        if (viewModel.lastLoggedSetForUndo.collectAsState().value != null) {
            // The label takes weight 1f, which pushes the undo and dismiss buttons to the row's
            // end.
            Row(Modifier.fillMaxWidth().padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Set logged", color = TextSecondary, style = MaterialTheme.typography.labelMedium, modifier = Modifier.weight(1f))
                // Undo and dismiss both go to the view model, and the row disappears once
                // lastLoggedSetForUndo becomes null.
                TextButton(onClick = viewModel::undoLastLoggedSet, content = ComposableSingletonsSetLogSheetsKt.undoButtonContent)
                IconButton(onClick = viewModel::dismissUndo, content = ComposableSingletonsSetLogSheetsKt.dismissIcon)
            }
        }
        // With no exercise input, the whole dock body is a single full-width button that opens the
        // exercise search.
        if (input == null) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                contentAlignment = Alignment.TopStart
            ) {
                val bodyContentColor = BgDark
                val bodyButtonShape = RoundedCornerShape(12.dp)
                val bodyButtonColors = ButtonDefaults.buttonColors(
                    containerColor = AccentEmerald,
                    contentColor = bodyContentColor
                )
                // The label is built from otherExercisesToday, so it can reflect exercises already
                // done in this session.
                val bodyButtonContent: @Composable RowScope.() -> Unit = { ActiveWorkoutPickButtonContent(otherExercisesToday) }
                Button(
                    onClick = openExerciseSearch,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    shape = bodyButtonShape,
                    colors = bodyButtonColors,
                    content = bodyButtonContent
                )
            }
        } else {
            // Shadows the State parameter with the non-null input, so the lambdas below capture
            // the exercise value directly.
            val activeInput = input
            // Holds the routine only when its kind is RUN, and is null when there is no active
            // routine or it is another kind.
            val routineIsRun = activeRoutine?.routine?.takeIf { it.routineKind == RoutineKind.RUN }
            // Keyed on activeInput so the guide opens for the current exercise's name and is
            // rebuilt when the input changes.
            val onOpenGuide = remember(onOpenFormGuide, activeInput) { { onOpenFormGuide(activeInput.exercise.name) } }
            // Each callback is remembered with viewModel as its key, so ActiveThumbDock gets the
            // same lambda instances across recompositions while the view model is unchanged.
            val onStepWeight = remember(viewModel) { { delta: Int -> viewModel.stepWeight(delta) } }
            val onUpdateWeight = remember(viewModel) { { value: Double -> viewModel.updateWeight(value) } }
            val onCycleWeightStep = remember(viewModel) { { viewModel.cycleWeightStep() } }
            val onStepReps = remember(viewModel) { { delta: Int -> viewModel.stepReps(delta) } }
            val onUpdateReps = remember(viewModel) { { value: Int -> viewModel.updateReps(value) } }
            val onStepDistance = remember(viewModel) { { delta: Double -> viewModel.stepDistance(delta) } }
            val onUpdateDistance = remember(viewModel) { { value: Double -> viewModel.updateDistance(value) } }
            val onStepDurationMinutes = remember(viewModel) { { delta: Double -> viewModel.stepDurationMinutes(delta) } }
            val onUpdateDurationMinutes = remember(viewModel) { { value: Double -> viewModel.updateDurationMinutes(value) } }
            val onApplyGhostHint = remember(viewModel) { { viewModel.applyGhostHint() } }
            val onToggleCardioIntervalRest = remember(viewModel) { { value: Boolean -> viewModel.toggleCardioIntervalRest(value) } }
            // Only raises the flag; this lambda never resets it.
            val onOpenTreadmillStats = remember { { showTreadmillStatsSheet.value = true } }
            // Keyed on routineIsRun and onOpenOutdoorRun so the launch uses the current run
            // routine and callback. The view model answers with a Boolean that is forwarded
            // unchanged to onOpenOutdoorRun.
            val onStartOutdoorRun = remember(viewModel, routineIsRun, onOpenOutdoorRun) {
                {
                    viewModel.launchOutdoorRunFromActiveWorkout(routineIsRun) { persistAssembly ->
                        onOpenOutdoorRun(persistAssembly)
                    }
                }
            }
            val onUpdateRestSeconds = remember(viewModel) { { value: Int -> viewModel.updateRestSeconds(value) } }
            // The preference is read at click time, not at composition, so the toggle flips the
            // latest value.
            val onToggleOverdueNudge = remember(timerPrefs, viewModel) {
                {
                    // For example, if enabled is false, the nudge is set to true and the test
                    // chime plays; if it is true, the nudge is turned off with no chime.
                    val enabled = timerPrefs.value.overdueNudgeEnabled
                    viewModel.setOverdueNudgeEnabled(!enabled)
                    if (!enabled) viewModel.testAudioDuckingChime()
                }
            }
            val onStartTimer = remember(viewModel) { { viewModel.startSetTimer() } }
            // Passes true as its single argument, while onLogSet passes false with a second true
            // argument, so the two buttons log the set through different paths.
            val onLogSetAutoRest = remember(viewModel) { { viewModel.logCurrentSet(true) } }
            val onLogSet = remember(viewModel) { { viewModel.logCurrentSet(false, true) } }
            val onFinishExercise = remember(viewModel) { { viewModel.finishCurrentExercise() } }
            // The seconds value is handed straight to adjustRestTimer.
            val onExtendTimer = remember(viewModel) { { seconds: Int -> viewModel.adjustRestTimer(seconds) } }
            val onSkipTimer = remember(viewModel) { { viewModel.skipRestTimer() } }
            // Missing session data falls back to safe defaults: no exercise details gives an empty
            // set list, and no session or location snapshot gives an empty location name.
            // hasAnotherExercise is true only when otherExercisesToday is not empty.
            ActiveThumbDock(
                input = activeInput,
                timer = timer.value,
                setInputs = activeSessionExerciseDetails?.orderedSets ?: emptyList(),
                locationName = sessionDetails.value?.session?.locationNameSnapshot.orEmpty(),
                hasAnotherExercise = otherExercisesToday.isNotEmpty(),
                routineIsRun = routineIsRun,
                overdueNudgeEnabled = timerPrefs.value.overdueNudgeEnabled,
                onOpenGuide = onOpenGuide,
                onPickOtherExercise = openExerciseSearch,
                onStepWeight = onStepWeight,
                onUpdateWeight = onUpdateWeight,
                onCycleWeightStep = onCycleWeightStep,
                onStepReps = onStepReps,
                onUpdateReps = onUpdateReps,
                onStepDistance = onStepDistance,
                onUpdateDistance = onUpdateDistance,
                onStepDurationMinutes = onStepDurationMinutes,
                onUpdateDurationMinutes = onUpdateDurationMinutes,
                onApplyGhostHint = onApplyGhostHint,
                onToggleCardioIntervalRest = onToggleCardioIntervalRest,
                onOpenTreadmillStats = onOpenTreadmillStats,
                onStartOutdoorRun = onStartOutdoorRun,
                onUpdateRestSeconds = onUpdateRestSeconds,
                onToggleOverdueNudge = onToggleOverdueNudge,
                onStartTimer = onStartTimer,
                onLogSetAutoRest = onLogSetAutoRest,
                onLogSet = onLogSet,
                onFinishExercise = onFinishExercise,
                onExtendTimer = onExtendTimer,
                onSkipTimer = onSkipTimer
            )
        }
    }
}
