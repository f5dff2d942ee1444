/*
 * Draws the dock's controls from one ActiveExerciseInput and the timer snapshot, keeping no state
 * except each number field's typed text. Data flows down as display values and comes back only
 * through callbacks: a stepper passes a signed step, typed text passes only once it parses, and
 * the log and timer buttons pass nothing. The exercise type decides which stepper fields and
 * second-row controls appear, and the timer phase decides what DockTimerRow shows.
 * DockStepperField keeps its typed text in step with the view model's formatted value.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsRun
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.RoutineEntity
import com.exercise.setlog.data.model.SetEntryEntity
import com.exercise.setlog.domain.AutoPopulateEngine
import com.exercise.setlog.timer.RestTimerSnapshot
import com.exercise.setlog.timer.TimerFormatter
import com.exercise.setlog.timer.TimerPhase
import com.exercise.setlog.ui.theme.AccentAmber
import com.exercise.setlog.ui.theme.AccentBlue
import com.exercise.setlog.ui.theme.AccentEmerald
import com.exercise.setlog.ui.theme.BgDark
import com.exercise.setlog.ui.theme.TextPrimary
import com.exercise.setlog.ui.theme.TextSecondary
import com.exercise.setlog.ui.viewmodel.ActiveExerciseInput

/**
 * The thumb dock under the active exercise: which exercise and gym, the number steppers for the
 * exercise's type, the rest/set timer and the log buttons. Its sections follow the decompiled
 * inner lambdas ActiveWorkoutScreenLambda68 (the whole dock, same values and callbacks in this
 * order), Lambda49 (timer and log rows) and Lambda51 (a stepper tap).
 */
@Composable
internal fun ActiveThumbDock(
    input: ActiveExerciseInput,
    timer: RestTimerSnapshot,
    setInputs: List<SetEntryEntity>,
    locationName: String,
    hasAnotherExercise: Boolean,
    routineIsRun: RoutineEntity?,
    overdueNudgeEnabled: Boolean,
    onOpenGuide: () -> Unit,
    onPickOtherExercise: () -> Unit,
    onStepWeight: (Int) -> Unit,
    onUpdateWeight: (Double) -> Unit,
    onCycleWeightStep: () -> Unit,
    onStepReps: (Int) -> Unit,
    onUpdateReps: (Int) -> Unit,
    onStepDistance: (Double) -> Unit,
    onUpdateDistance: (Double) -> Unit,
    onStepDurationMinutes: (Double) -> Unit,
    onUpdateDurationMinutes: (Double) -> Unit,
    onApplyGhostHint: () -> Unit,
    onToggleCardioIntervalRest: (Boolean) -> Unit,
    onOpenTreadmillStats: () -> Unit,
    onStartOutdoorRun: () -> Unit,
    onUpdateRestSeconds: (Int) -> Unit,
    onToggleOverdueNudge: () -> Unit,
    onStartTimer: () -> Unit,
    onLogSetAutoRest: () -> Unit,
    onLogSet: () -> Unit,
    onFinishExercise: () -> Unit,
    onExtendTimer: (Int) -> Unit,
    onSkipTimer: () -> Unit,
) {
    // The sections stack in a fixed order: header, steppers, ghost hint, type-specific row, timer
    // row, then log buttons.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The text column takes weight(1f), so the guide and pick buttons stay at the end of the
        // row, and a long name is cut to one line with an ellipsis.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    input.exercise.name, color = TextPrimary, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium
                )
                // A blank location name drops the second line entirely.
                if (locationName.isNotBlank()) {
                    Text(locationName, color = TextSecondary, maxLines = 1, style = MaterialTheme.typography.labelMedium)
                }
            }
            IconButton(onClick = onOpenGuide) {
                Icon(Icons.AutoMirrored.Filled.MenuBook, contentDescription = "Form guide", tint = TextSecondary)
            }
            // With other exercises already in the session this switches; otherwise it adds one.
            TextButton(onClick = onPickOtherExercise) {
                // The label's leading space is the only gap between the icon and the text.
                Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(16.dp))
                Text(if (hasAnotherExercise) " Switch" else " Add exercise")
            }
        }
        // The type decides the steppers: weight and reps for weighted and assisted lifts, reps
        // alone for bodyweight, and distance and minutes for cardio.
        when (input.exercise.type) {
            ExerciseType.WEIGHTED, ExerciseType.ASSISTED -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The weight buttons pass only a direction, -1 or +1, and the size of a step is
                // left to onStepWeight. A null weight shows an empty field. Weights of 1.2 and 1
                // give this field 1.2/2.2 of the row, about 55%.
                DockStepperField(
                    label = "Weight (lb)", value = input.rawWeightLbs?.let(AutoPopulateEngine::fmtNum).orEmpty(),
                    decimal = true, onMinus = { onStepWeight(-1) }, onPlus = { onStepWeight(1) },
                    onValue = { text -> text.toDoubleOrNull()?.let(onUpdateWeight) },
                    modifier = Modifier.weight(1.2f)
                )
                // Reps parse as Int, so typed text such as "8.5" is not passed on.
                DockStepperField(
                    label = "Reps", value = input.reps?.toString().orEmpty(), decimal = false,
                    onMinus = { onStepReps(-1) }, onPlus = { onStepReps(1) },
                    onValue = { text -> text.toIntOrNull()?.let(onUpdateReps) },
                    modifier = Modifier.weight(1f)
                )
            }
            // Alone in its branch, this field gets no weight modifier and keeps the default
            // Modifier.
            ExerciseType.BODYWEIGHT -> DockStepperField(
                label = "Reps", value = input.reps?.toString().orEmpty(), decimal = false,
                onMinus = { onStepReps(-1) }, onPlus = { onStepReps(1) },
                onValue = { text -> text.toIntOrNull()?.let(onUpdateReps) }
            )
            // Distance steps by 0.1 mile per tap and minutes by 1.0. The two fields split the row
            // evenly.
            ExerciseType.CARDIO -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                DockStepperField(
                    label = "Distance (mi)", value = input.distanceMiles?.let(AutoPopulateEngine::fmtNum).orEmpty(),
                    decimal = true, onMinus = { onStepDistance(-0.1) }, onPlus = { onStepDistance(0.1) },
                    onValue = { text -> text.toDoubleOrNull()?.let(onUpdateDistance) },
                    modifier = Modifier.weight(1f)
                )
                DockStepperField(
                    label = "Minutes", value = input.durationMinutes?.let(AutoPopulateEngine::fmtNum).orEmpty(),
                    decimal = true, onMinus = { onStepDurationMinutes(-1.0) }, onPlus = { onStepDurationMinutes(1.0) },
                    onValue = { text -> text.toDoubleOrNull()?.let(onUpdateDurationMinutes) },
                    modifier = Modifier.weight(1f)
                )
            }
        }
        // The last session's set at this position, when it differs from the set just logged; a
        // tap fills it in.
        input.suggestion?.ghostHint?.let { hint ->
            AssistChip(onClick = onApplyGhostHint, label = { Text(hint.label) })
        }
        // The second row: the weight step for lifts; interval rest, treadmill stats and the
        // outdoor run for cardio.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            when (input.exercise.type) {
                // selected is always false, so the chip acts as a button: each tap calls
                // onCycleWeightStep, and the label shows the current weightStep through fmtNum.
                ExerciseType.WEIGHTED, ExerciseType.ASSISTED -> FilterChip(
                    selected = false, onClick = onCycleWeightStep,
                    label = { Text("Step ${AutoPopulateEngine.fmtNum(input.weightStep)} lb") }
                )
                ExerciseType.CARDIO -> {
                    // The chip's selected state mirrors input.cardioIntervalRestEnabled, and a tap
                    // asks for the opposite value. The chip only changes once the input does.
                    FilterChip(
                        selected = input.cardioIntervalRestEnabled,
                        onClick = { onToggleCardioIntervalRest(!input.cardioIntervalRestEnabled) },
                        label = { Text("Interval rest") }
                    )
                    // Treadmill stats is offered for every cardio exercise.
                    TextButton(onClick = onOpenTreadmillStats) { Text("Treadmill stats") }
                    // A run routine, or a cardio exercise named Run, can move to the GPS run.
                    if (routineIsRun != null || input.exercise.name.equals("Run", ignoreCase = true)) {
                        // The name check ignores case, so "run" and "RUN" qualify, but "Easy run"
                        // does not. With no run routine and no such name, no Outdoor button is
                        // drawn.
                        TextButton(onClick = onStartOutdoorRun) {
                            Icon(Icons.AutoMirrored.Filled.DirectionsRun, contentDescription = null, modifier = Modifier.size(16.dp))
                            Text(" Outdoor")
                        }
                    }
                }
                // Bodyweight leaves this row empty.
                ExerciseType.BODYWEIGHT -> Unit
            }
        }
        // The timer row sits between the type-specific controls and the log buttons, and gets only
        // the timer callbacks.
        DockTimerRow(input, timer, overdueNudgeEnabled, onUpdateRestSeconds, onToggleOverdueNudge, onStartTimer, onExtendTimer, onSkipTimer)
        // The log button's number is one past the count of logged sets, so with two sets logged it
        // reads "Log set 3".
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The VM refuses a set it cannot log (ActiveExerciseInput.canLog); the buttons say so.
            Button(
                onClick = onLogSetAutoRest,
                enabled = input.canLog,
                modifier = Modifier.weight(1f).height(48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AccentEmerald, contentColor = BgDark)
            ) { Text("Log set ${setInputs.size + 1}", fontWeight = FontWeight.Bold) }
            // Logs this set as the exercise's last: no rest follows and the exercise closes.
            OutlinedButton(onClick = onLogSet, enabled = input.canLog, modifier = Modifier.height(48.dp)) {
                Text("Log last", maxLines = 1)
            }
            // The finish button's content is ActiveWorkoutScreenLambda13. It has no canLog gate,
            // so it stays tappable even when nothing can be logged.
            TextButton(onClick = onFinishExercise, content = ActiveWorkoutScreenLambda13)
        }
    }
}

/** Rest countdown (or overdue time) with its adjusters, the running set's clock, or the rest to come. */
@Composable
private fun DockTimerRow(
    input: ActiveExerciseInput,
    timer: RestTimerSnapshot,
    overdueNudgeEnabled: Boolean,
    onUpdateRestSeconds: (Int) -> Unit,
    onToggleOverdueNudge: () -> Unit,
    onStartTimer: () -> Unit,
    onExtendTimer: (Int) -> Unit,
    onSkipTimer: () -> Unit,
) {
    // Everything in this row depends on timer.phase. Outside a rest or a set, the rest length
    // shown comes from input.restSeconds, not from the snapshot.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        when (timer.phase) {
            // Once rest runs past zero, the text switches from the remaining time in emerald to
            // the overdue time in amber, shown as "Rest over +" followed by the overdue clock.
            TimerPhase.RESTING -> {
                Text(
                    if (timer.isOverdue) "Rest over +${TimerFormatter.formatClock(timer.overdueSeconds)}"
                    else "Resting ${TimerFormatter.formatClock(timer.remainingSeconds)}",
                    color = if (timer.isOverdue) AccentAmber else AccentEmerald,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                // The icon and its content description follow overdueNudgeEnabled, and the tap
                // only asks for it to be flipped.
                IconButton(onClick = onToggleOverdueNudge) {
                    Icon(
                        if (overdueNudgeEnabled) Icons.Default.Notifications else Icons.Default.NotificationsOff,
                        contentDescription = if (overdueNudgeEnabled) "Overdue nudge on" else "Overdue nudge off",
                        tint = TextSecondary
                    )
                }
                // The adjusters pass -15 or +15 seconds to onExtendTimer, so a negative value asks
                // for a shorter rest.
                TextButton(onClick = { onExtendTimer(-15) }) { Text("-15s") }
                TextButton(onClick = { onExtendTimer(15) }) { Text("+15s") }
                // Skip calls onSkipTimer.
                TextButton(onClick = onSkipTimer) { Text("Skip") }
            }
            TimerPhase.IN_SET -> {
                Text(
                    "Set ${TimerFormatter.formatClock(timer.elapsedSetSeconds)}",
                    color = AccentBlue, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f)
                )
                // Stop calls the same onSkipTimer that Skip calls while resting.
                TextButton(onClick = onSkipTimer) { Text("Stop") }
            }
            else -> {
                // Every phase other than RESTING and IN_SET shows the rest length that will follow
                // a set, with 15-second adjusters.
                Text("Rest", color = TextSecondary)
                // The new length is computed here and sent as a whole value, for example 90 s
                // becomes 75. This row applies no bound of its own.
                IconButton(onClick = { onUpdateRestSeconds(input.restSeconds - 15) }) {
                    Icon(Icons.Default.Remove, contentDescription = "Shorter rest", tint = TextSecondary)
                }
                Text(TimerFormatter.formatClock(input.restSeconds), color = TextPrimary)
                IconButton(onClick = { onUpdateRestSeconds(input.restSeconds + 15) }) {
                    Icon(Icons.Default.Add, contentDescription = "Longer rest", tint = TextSecondary)
                }
                // An empty weighted Text fills the free width, which pushes Start set to the end
                // of the row.
                Text("", modifier = Modifier.weight(1f))
                TextButton(onClick = onStartTimer) { Text("Start set") }
            }
        }
    }
}

/**
 * A number field between a minus and a plus. The text follows the view model's value; what is
 * typed goes to [onValue], which passes on only what parses, so a cleared field keeps the value.
 */
@Composable
private fun DockStepperField(
    label: String,
    value: String,
    decimal: Boolean,
    onMinus: () -> Unit,
    onPlus: () -> Unit,
    onValue: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The state is keyed on value. When the view model's formatted value changes, for example
    // after a stepper tap, the field resets to that value. Typing that leaves the value string
    // unchanged keeps the typed text, so a cleared field stays cleared.
    var text by remember(value) { mutableStateOf(value) }
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // The minus and plus buttons are 36dp squares on either side, and the text field's weight
        // gives it all the width between them.
        IconButton(onClick = onMinus, modifier = Modifier.size(36.dp)) {
            Icon(Icons.Default.Remove, contentDescription = "Less $label", tint = TextSecondary)
        }
        // The local text updates first, so every keystroke shows, and then onValue decides whether
        // to pass it on.
        OutlinedTextField(
            value = text,
            onValueChange = { text = it; onValue(it) },
            label = { Text(label, maxLines = 1) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = if (decimal) KeyboardType.Decimal else KeyboardType.Number),
            modifier = Modifier.weight(1f)
        )
        IconButton(onClick = onPlus, modifier = Modifier.size(36.dp)) {
            Icon(Icons.Default.Add, contentDescription = "More $label", tint = TextSecondary)
        }
    }
}
