/*
 * Provides the editor's top-bar Save button. A tap gathers the form state into one
 * viewModel.saveRoutine call and then passes the saved routine's id to onSaved. Fields that belong
 * to the other routine kind are sent as empty or null.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.exercise.setlog.data.model.RoutineKind
import com.exercise.setlog.data.model.RoutineWithItems
import com.exercise.setlog.domain.DistanceUnit
import com.exercise.setlog.domain.UnitConversion
import com.exercise.setlog.ui.viewmodel.SetLogViewModel

internal class TopBarActions(private val existing: RoutineWithItems?, private val viewModel: SetLogViewModel, private val onSaved: Function1<String, Unit>, private val name: MutableState<String>, private val kind: MutableState<RoutineKind>, private val slots: MutableState<List<DraftRoutineSlot>>, private val preservedScheduledDaysMask: MutableIntState, private val preservedTargetPerWeek: MutableIntState, private val runDistText: MutableState<String>, private val runDistanceUnit: MutableState<DistanceUnit>, private val runDurText: MutableState<String>, private val runPaceText: MutableState<String>) {
    @Composable public fun invoke(scope: RowScope) {
        // A whitespace-only name leaves the button disabled, which matches SaveLabel's colour
        // rule.
        val enabled = !name.value.isBlank()
        TextButton(
            {
                val list = if (kind.value == RoutineKind.WORKOUT) {
                    // Each slot's list position becomes its index. A new routine has no id yet, so
                    // an empty string is passed as the routine id.
                    slots.value.mapIndexed { idx, slot ->
                        slot.toEntity(existing?.routine?.id ?: "", idx)
                    }
                } else {
                    emptyList()
                }
                val existingRoutine = existing?.routine
                val id = existingRoutine?.id
                // The name is trimmed, so it is stored without leading or trailing whitespace.
                val n = name.value.trim()
                val kindVal = kind.value
                // The schedule mask and the weekly target are passed through unchanged from the
                // preserved state.
                val mask = preservedScheduledDaysMask.intValue
                val target = preservedTargetPerWeek.intValue
                // Distance text that does not parse gives null instead of an error. Parsed values
                // are converted from the selected unit to miles.
                val distanceMiles = if (kind.value == RoutineKind.RUN) runDistText.value.toDoubleOrNull()?.let { UnitConversion.displayToMiles(it, runDistanceUnit.value) } else null
                val duration = if (kind.value == RoutineKind.RUN) runDurText.value.toIntOrNull() else null
                // Pace goes through parsePaceInput and is then converted to seconds per mile. It
                // is null when the text fails to parse or the routine is not a run.
                val pace = if (kind.value == RoutineKind.RUN) parsePaceInput(runPaceText.value)?.let { UnitConversion.displayPaceToSecPerMile(it, runDistanceUnit.value) } else null
                // The completion callback receives the saved routine and passes on only its id.
                viewModel.saveRoutine(id, n, kindVal, mask, target, distanceMiles, duration, pace, list) { saved ->
                    onSaved(saved.id)
                }
            },
            enabled = enabled
        ) {
            SaveLabel(name).invoke(this)
        }
    }
}
