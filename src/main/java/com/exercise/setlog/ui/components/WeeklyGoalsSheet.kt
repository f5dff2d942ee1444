/*
 * Renders the weekly goals panel, either inside a full-height modal bottom sheet or on its own,
 * with a fixed header above a scrolling body. The body lists each active goal from progressList
 * with its status and a stepper that reports new targets through onUpdateGoalTarget and deletions
 * through onDeleteGoal. Below the list, an add form offers four fixed presets plus one preset per
 * workout routine. The chosen preset, a draft target and a distance unit are local Compose state,
 * and Add Goal builds a WeeklyGoal from them. Goal data changes only through the callbacks, so the
 * caller must feed updated progressList and routines back in for the list to reflect an edit.
 */
package com.exercise.setlog.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.exercise.setlog.data.model.RoutineKind
import com.exercise.setlog.data.model.RoutineWithItems
import com.exercise.setlog.domain.DistanceUnit
import com.exercise.setlog.domain.GoalModality
import com.exercise.setlog.domain.UnitConversion
import com.exercise.setlog.domain.WeeklyGoal
import com.exercise.setlog.domain.WeeklyGoalProgress
import com.exercise.setlog.domain.WeeklyGoalType
import com.exercise.setlog.domain.WeeklyGoalsEngine
import com.exercise.setlog.ui.theme.AccentBlue
import com.exercise.setlog.ui.theme.AccentCyan
import com.exercise.setlog.ui.theme.AccentEmerald
import com.exercise.setlog.ui.theme.BgDark
import com.exercise.setlog.ui.theme.SurfaceDark
import com.exercise.setlog.ui.theme.SurfaceElevated
import com.exercise.setlog.ui.theme.SurfaceOutline
import com.exercise.setlog.ui.theme.TextPrimary
import com.exercise.setlog.ui.theme.TextSecondary
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The when has no else branch, so it must name every GoalModality value to compile, and a new
 * modality needs a colour here. Both active-goal rows and preset chips take their accent from this
 * mapping.
 */
internal fun modalityAccent(modality: GoalModality): Color = when (modality) {
    GoalModality.LIFT -> AccentEmerald
    GoalModality.RUN -> AccentBlue
    GoalModality.SWIM -> AccentCyan
}

/**
 * Wraps WeeklyGoalsSheetContent in a ModalBottomSheet and passes every argument through unchanged.
 * A swipe or scrim tap calls onDismiss, the same callback as the header's close button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WeeklyGoalsSheet(
    progressList: List<WeeklyGoalProgress>,
    routines: List<RoutineWithItems>,
    initialPresetType: WeeklyGoalType? = null,
    onAddGoal: (WeeklyGoal) -> Unit,
    onUpdateGoalTarget: (goalId: String, newTarget: Double) -> Unit,
    onDeleteGoal: (goalId: String) -> Unit,
    onDismiss: () -> Unit
) {
    // With skipPartiallyExpanded set, the sheet opens straight to full height instead of stopping
    // at a half-expanded state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = SurfaceDark
    ) {
        WeeklyGoalsSheetContent(
            progressList = progressList,
            routines = routines,
            initialPresetType = initialPresetType,
            onAddGoal = onAddGoal,
            onUpdateGoalTarget = onUpdateGoalTarget,
            onDeleteGoal = onDeleteGoal,
            onDismiss = onDismiss
        )
    }
}

/**
 * Holds all the sheet's UI and its add-form state but no sheet chrome, so it can render in any
 * container through modifier. Existing goals are only shown and edited through callbacks. The
 * preset, draft target and unit live here and are lost when this leaves composition.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun WeeklyGoalsSheetContent(
    progressList: List<WeeklyGoalProgress>,
    routines: List<RoutineWithItems>,
    initialPresetType: WeeklyGoalType? = null,
    onAddGoal: (WeeklyGoal) -> Unit,
    onUpdateGoalTarget: (goalId: String, newTarget: Double) -> Unit,
    onDeleteGoal: (goalId: String) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Preset options
    val presets = remember(routines) {
        // Four built-in presets come first, in a fixed order, so the list is never empty. The
        // first() call in the selection fallback relies on that.
        buildList {
            add(GoalPresetOption(WeeklyGoalType.LIFTS_PER_WEEK, "Lift", 3.0, modality = GoalModality.LIFT))
            add(GoalPresetOption(WeeklyGoalType.RUNS_PER_WEEK, "Run", 2.0, modality = GoalModality.RUN))
            add(GoalPresetOption(WeeklyGoalType.MILES_PER_WEEK, "Miles", 10.0, modality = GoalModality.RUN))
            add(GoalPresetOption(WeeklyGoalType.SWIMS_PER_WEEK, "Swim", 2.0, modality = GoalModality.SWIM))
            // Only routines whose kind is WORKOUT become presets, each with a default of 1 and the
            // LIFT accent. The list is keyed on routines, so a new routines list rebuilds it and
            // resets the selection keyed on it.
            for (rwi in routines) {
                if (rwi.routine.routineKind == RoutineKind.WORKOUT) {
                    add(
                        GoalPresetOption(
                            type = WeeklyGoalType.ROUTINE_PER_WEEK,
                            label = rwi.routine.name,
                            defaultTarget = 1.0,
                            routineId = rwi.routine.id,
                            modality = GoalModality.LIFT
                        )
                    )
                }
            }
        }
    }

    // State for adding a new goal
    var selectedPreset by remember(presets, initialPresetType) { 
        // A requested initialPresetType wins when some preset has that type. For ROUTINE_PER_WEEK
        // that is the first routine preset in list order.
        val match = initialPresetType?.let { type ->
            presets.find { it.type == type }
        }
        // Otherwise the first preset with no active goal of the same type and routineId is picked,
        // so a user with a Lift goal already set starts on Run.
        val fallbackMatch = match ?: presets.find { preset ->
            progressList.none { it.goal.type == preset.type && it.goal.routineId == preset.routineId }
        }
        // If every preset already has a matching goal, the selection falls back to the first
        // preset, Lift.
        mutableStateOf(fallbackMatch ?: presets.first())
    }
    // For a Miles goal, target always holds miles whatever unit is shown, and Add Goal stores it
    // as is. Keying on selectedPreset resets the draft to the new preset's default whenever the
    // selection changes.
    var target by remember(selectedPreset) { mutableDoubleStateOf(selectedPreset.defaultTarget) }
    // The unit is remembered without a key, so it stays across preset changes and only matters
    // while a Miles preset is selected.
    var unit by remember { mutableStateOf(DistanceUnit.MI) }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 20.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // ── Header ──
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Column {
                Text(
                    text = "Weekly Goals",
                    style = MaterialTheme.typography.titleLarge,
                    color = TextPrimary
                )
                Text(
                    text = "Rolling 7-day window",
                    style = MaterialTheme.typography.labelSmall,
                    color = TextSecondary
                )
            }
            // Closing here calls onDismiss directly and does not animate sheetState, so the caller
            // is expected to remove the sheet.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier.size(34.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Close",
                    tint = TextSecondary
                )
            }
        }

        // ── Scrollable content ──
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {

        // ── Active goals with progress ──
        if (progressList.isNotEmpty()) {
            // Each progress entry becomes one row: a modality dot and texts on the left, which
            // take the leftover width through weight, and the stepper and delete controls on the
            // right.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                progressList.forEach { progress ->
                    val goal = progress.goal
                    val modColor = modalityAccent(progress.modality)

                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(SurfaceElevated)
                            .border(1.dp, SurfaceOutline, RoundedCornerShape(12.dp))
                            .padding(start = 12.dp, top = 10.dp, end = 6.dp, bottom = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Row(
                            modifier = Modifier.weight(1f),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // Modality color dot
                            Box(
                                modifier = Modifier
                                    .size(8.dp)
                                    .clip(CircleShape)
                                    .background(modColor)
                            )

                            Column {
                                Text(
                                    text = goal.label,
                                    style = MaterialTheme.typography.titleSmall,
                                    color = TextPrimary,
                                    fontWeight = FontWeight.SemiBold
                                )
                                // The status line takes the modality colour only once the goal is
                                // met; otherwise it stays secondary grey.
                                Text(
                                    text = "${progress.statusText} in last 7 days",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = if (progress.isMet) modColor else TextSecondary
                                )
                            }
                        }

                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            // Continuous goals step down by exactly 1 with a floor of 1, so 10.0
                            // becomes 9.0 and 1.4 becomes 1.0. Count goals are rounded first, so
                            // 2.6 becomes 3, then 2. The new value is only reported and is not
                            // stored locally.
                            CompactGoalStepperButton(
                                icon = Icons.Default.Remove,
                                contentDescription = "Decrease target",
                                onClick = {
                                    val nextTarget = if (goal.isContinuous) {
                                        (goal.target - 1.0).coerceAtLeast(1.0)
                                    } else {
                                        (goal.target.roundToInt() - 1).coerceAtLeast(1).toDouble()
                                    }
                                    onUpdateGoalTarget(goal.id, nextTarget)
                                }
                            )

                            // Continuous targets of active goals are always shown in miles through
                            // formatMiles; the unit toggle of the add form does not affect this
                            // row.
                            Text(
                                text = if (goal.isContinuous) "${WeeklyGoalsEngine.formatMiles(goal.target)} mi" else "${goal.target.roundToInt()}×",
                                color = TextPrimary,
                                style = MaterialTheme.typography.labelLarge,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.padding(horizontal = 4.dp)
                            )

                            // Mirrors the decrease button with caps instead of floors: continuous
                            // goals stop at 200 and count goals at 14. For example, 13.6 rounds to
                            // 14 and stays 14.
                            CompactGoalStepperButton(
                                icon = Icons.Default.Add,
                                contentDescription = "Increase target",
                                onClick = {
                                    val nextTarget = if (goal.isContinuous) {
                                        (goal.target + 1.0).coerceAtMost(200.0)
                                    } else {
                                        (goal.target.roundToInt() + 1).coerceAtMost(14).toDouble()
                                    }
                                    onUpdateGoalTarget(goal.id, nextTarget)
                                }
                            )

                            // Deletion is immediate with no confirmation, and the row goes away
                            // only when the caller passes a progressList without it.
                            IconButton(
                                onClick = { onDeleteGoal(goal.id) },
                                modifier = Modifier.size(32.dp)
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Delete,
                                    contentDescription = "Delete",
                                    modifier = Modifier.size(15.dp),
                                    tint = TextSecondary
                                )
                            }
                        }
                    }
                }
            }

            // Subtle divider
            HorizontalDivider(
                color = SurfaceOutline.copy(alpha = 0.55f),
                thickness = 0.5.dp
            )
        }

        // ── Add goal form ──
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(SurfaceElevated)
                .border(1.dp, SurfaceOutline, RoundedCornerShape(14.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = "Add a goal",
                style = MaterialTheme.typography.titleSmall,
                color = TextPrimary,
                fontWeight = FontWeight.SemiBold
            )

            // Preset chips
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // isSelected uses equals against selectedPreset. Selected chips get a tinted fill,
                // a coloured border and coloured text in their modality accent.
                presets.forEach { preset ->
                    val isSelected = preset == selectedPreset
                    val chipColor = modalityAccent(preset.modality)
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (isSelected) chipColor.copy(alpha = 0.18f) else SurfaceDark)
                            .border(1.dp, if (isSelected) chipColor else SurfaceOutline, RoundedCornerShape(8.dp))
                            .clickable {
                                // Assigning target explicitly matters when the already-selected
                                // chip is tapped again. The remember key does not change then, so
                                // only this line resets the draft to the preset default.
                                target = preset.defaultTarget
                                selectedPreset = preset
                            }
                            .padding(horizontal = 12.dp, vertical = 6.dp)
                    ) {
                        Text(
                            text = preset.label,
                            style = MaterialTheme.typography.labelMedium,
                            color = if (isSelected) chipColor else TextSecondary
                        )
                    }
                }
            }

            // Target stepper with unit toggle for distance goals
            val isMilesGoal = selectedPreset.type == WeeklyGoalType.MILES_PER_WEEK
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Weekly target", style = MaterialTheme.typography.bodyMedium, color = TextSecondary)
                    
                    // The unit pill appears only for the Miles preset; count goals have no unit to
                    // switch.
                    if (isMilesGoal) {
                        val unitLabel = unit.label
                        val isMetric = unit == DistanceUnit.KM
                        InlineUnitTogglePill(
                            currentLabel = unitLabel,
                            isMetric = isMetric,
                            onToggle = { unit = unit.toggle() }
                        )
                    }
                }
                
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Count presets share the 1 to 14 integer range used by the active-goal rows.
                    // Miles in mi mode step by 1 mile down to 1. In km mode the step and floor
                    // apply to the kilometre figure, and the result is converted back to miles.
                    CompactGoalStepperButton(
                        icon = Icons.Default.Remove,
                        contentDescription = "Decrease target",
                        onClick = {
                            if (isMilesGoal) {
                                val currentMi = target
                                val newDisplay = if (unit == DistanceUnit.MI) {
                                    (currentMi - 1.0).coerceAtLeast(1.0)
                                } else {
                                    (UnitConversion.milesToDisplay(currentMi, DistanceUnit.KM) - 1.0).coerceAtLeast(1.0)
                                }
                                // In km mode the floor applies to the km figure, so the stored
                                // target can be just under 1 mile's km equivalent floor. The floor
                                // is 1 km and the cap is 200 mi.
                                target = if (unit == DistanceUnit.MI) newDisplay
                                         else UnitConversion.displayToMiles(newDisplay, DistanceUnit.KM)
                            } else {
                                // Rounding before subtracting keeps count targets whole even if a
                                // default were fractional, so 3.0 becomes 2.0 and 1.0 stays 1.0.
                                target = (target.roundToInt() - 1).coerceAtLeast(1).toDouble()
                            }
                        }
                    )
                    
                    // In km mode the converted value is shown with one decimal and a trailing ".0"
                    // is dropped, so 16.09 shows as "16.1 km" and 16.0 as "16 km". Locale.US keeps
                    // a dot as the decimal separator on any device.
                    val dispTarget = if (isMilesGoal) {
                        if (unit == DistanceUnit.MI) "${WeeklyGoalsEngine.formatMiles(target)} mi"
                        else String.format(Locale.US, "%.1f", UnitConversion.milesToDisplay(target, DistanceUnit.KM)).removeSuffix(".0") + " km"
                    } else {
                        "${target.roundToInt()}× / wk"
                    }
                    
                    Text(
                        text = dispTarget,
                        color = TextPrimary,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold
                    )
                    
                    CompactGoalStepperButton(
                        icon = Icons.Default.Add,
                        contentDescription = "Increase target",
                        onClick = {
                            if (isMilesGoal) {
                                // In mi mode the 200 cap applies before storing. In km mode the
                                // kilometre figure is raised by 1 without a cap, and only the
                                // miles value converted back is capped at 200, so both modes share
                                // one ceiling in miles.
                                val currentMi = target
                                val newDisplay = if (unit == DistanceUnit.MI) {
                                    (currentMi + 1.0).coerceAtMost(200.0)
                                } else {
                                    UnitConversion.milesToDisplay(currentMi, DistanceUnit.KM) + 1.0
                                }
                                target = if (unit == DistanceUnit.MI) newDisplay
                                         else UnitConversion.displayToMiles(newDisplay, DistanceUnit.KM).coerceAtMost(200.0)
                            } else {
                                // Count targets go up by one to a cap of 14, the same ceiling used
                                // by the active-goal rows.
                                target = (target.roundToInt() + 1).coerceAtMost(14).toDouble()
                            }
                        }
                    )
                }
            }

            // Add button
            Button(
                onClick = {
                    val newGoal = WeeklyGoal(
                        type = selectedPreset.type,
                        label = selectedPreset.label,
                        target = target,
                        routineId = selectedPreset.routineId
                    )
                    onAddGoal(newGoal)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = AccentEmerald,
                    contentColor = BgDark
                )
            ) {
                // Add Goal passes a WeeklyGoal built from the preset's type, label and routineId
                // plus the current target to onAddGoal. It neither dismisses the sheet nor resets
                // the form, so that is left to the caller.
                Icon(Icons.Default.Add, contentDescription = "Add goal", modifier = Modifier.size(16.dp))
                Text(text = "Add Goal", fontWeight = FontWeight.Bold)
            }
        }
        } // ── end scrollable Column ──
    } // ── end outer Column ──
}

// ════════════════════════════════════════════
// Compact stepper button
// ════════════════════════════════════════════

@Composable
private fun CompactGoalStepperButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit
) {
    // Clip comes before background and clickable, so both the fill and the press ripple follow the
    // 8dp rounded square. The whole 30dp box is the touch target, not just the 16dp icon.
    Box(
        modifier = Modifier
            .size(30.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(SurfaceDark)
            .border(BorderStroke(1.dp, SurfaceOutline), RoundedCornerShape(8.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The tint is fixed, and the stepper looks the same even at a floor or cap where a tap
        // changes nothing.
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(16.dp),
            tint = TextPrimary
        )
    }
}

/** Pill showing the distance unit in use; a tap switches to the other one. */
@Composable
private fun InlineUnitTogglePill(
    currentLabel: String,
    isMetric: Boolean,
    onToggle: () -> Unit
) {
    // A 999dp corner radius is clamped to half the pill's height, which gives fully round ends at
    // any text width. onClickLabel names the action for accessibility services, and isMetric picks
    // which unit it announces.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(SurfaceDark)
            .border(1.dp, SurfaceOutline, RoundedCornerShape(999.dp))
            .clickable(onClickLabel = if (isMetric) "Show miles" else "Show kilometres", onClick = onToggle)
            .padding(horizontal = 10.dp, vertical = 3.dp),
        contentAlignment = Alignment.Center
    ) {
        // The label shows the unit currently in use, not the one a tap switches to.
        Text(
            text = currentLabel,
            style = MaterialTheme.typography.labelMedium,
            color = AccentBlue,
            fontWeight = FontWeight.SemiBold
        )
    }
}
