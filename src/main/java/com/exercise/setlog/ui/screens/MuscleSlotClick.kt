/*
 * Builds a slot's click handler, which either opens a muscle-based exercise search or starts the
 * slot directly.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.runtime.MutableState
import com.exercise.setlog.data.model.RoutineItemEntity
import com.exercise.setlog.domain.MuscleGroup
import com.exercise.setlog.ui.viewmodel.SetLogViewModel

internal fun muscleSlotClick(
    isMuscleSlot: Boolean,
    slot: RoutineItemEntity,
    muscle: MuscleGroup?,
    activeMuscleSlotSearch: MutableState<Pair<RoutineItemEntity, MuscleGroup>?>,
    viewModel: SetLogViewModel
): () -> Unit {
    return {
        // When isMuscleSlot is true, muscle must not be null, or the !! throws. Usage stats are
        // refreshed before the search state is set.
        if (isMuscleSlot) {
            viewModel.refreshUsageStats()
            activeMuscleSlotSearch.value = slot to muscle!!
        } else {
            viewModel.startRoutineExerciseSlot(slot)
        }
    }
}
