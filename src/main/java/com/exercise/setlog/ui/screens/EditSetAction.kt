/*
 * Works as a set-row edit callback: calling it with a set stores that set, paired with its
 * exercise's type, in shared state the screen observes.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.runtime.MutableState

import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.SessionExerciseWithDetails
import com.exercise.setlog.data.model.SetEntryEntity

class EditSetAction(
    private val ex: SessionExerciseWithDetails,
    private val setToEditState: MutableState<Pair<SetEntryEntity, ExerciseType>?>,
) : (SetEntryEntity) -> Unit {
    override fun invoke(set: SetEntryEntity) {
        setToEditState.value = set to ex.exercise.type
    }
}
