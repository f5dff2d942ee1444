/*
 * Turns a list index into an exercise card by casting the item at that index and passing
 * WorkoutDetailExerciseCard three remembered action objects. The options and edit-set actions are
 * given the caller's MutableState holders, so the class keeps no state of its own.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.SessionExerciseWithDetails
import com.exercise.setlog.data.model.SetEntryEntity
import com.exercise.setlog.ui.viewmodel.SetLogViewModel

class WorkoutDetailItemContent(
    private val items: List<Any?>,
    private val onOpenExercise: ((ExerciseEntity) -> Unit)?,
    private val viewModel: SetLogViewModel,
    private val exerciseForOptions: MutableState<SessionExerciseWithDetails?>,
    private val setToEdit: MutableState<Pair<SetEntryEntity, ExerciseType>?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, and the item there must be a
        // SessionExerciseWithDetails, or this line throws.
        val details = items[index] as SessionExerciseWithDetails
        WorkoutDetailExerciseCard(
            item = details,
            onOpenExercise = remember(onOpenExercise, details, viewModel) {
                OpenExerciseAction(onOpenExercise, details, viewModel)
            },
            onShowOptions = remember(details) { ShowExerciseOptions(details, exerciseForOptions) },
            onEditSet = remember(details) { EditSetAction(details, setToEdit) }
        )
    }
}
