/*
 * Callback that marks a set for editing by storing it, paired with the exercise type from
 * exDetails, in the shared setBeingEdited state; each call replaces the previous pair.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.runtime.MutableState

import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.SessionExerciseWithDetails
import com.exercise.setlog.data.model.SetEntryEntity

internal class SetBeingEditedHandler(private val exDetails: SessionExerciseWithDetails, private val setBeingEdited: MutableState<Pair<SetEntryEntity, ExerciseType>?>) : Function1<SetEntryEntity, Unit> {
    override fun invoke(set: SetEntryEntity) {
        setBeingEdited.value = set to exDetails.exercise.type
    }
}
