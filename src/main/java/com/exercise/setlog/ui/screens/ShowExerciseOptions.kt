/*
 * A callback that marks this exercise as the one whose options should appear, by writing it into
 * shared state.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.runtime.MutableState

import com.exercise.setlog.data.model.SessionExerciseWithDetails

class ShowExerciseOptions(
    private val ex: SessionExerciseWithDetails,
    private val exerciseForOptionsState: MutableState<SessionExerciseWithDetails?>,
) : () -> Unit {
    override fun invoke() {
        exerciseForOptionsState.value = ex
    }
}
