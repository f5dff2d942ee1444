/*
 * Runs when an exercise is opened: it passes the exercise to the caller's handler if one was
 * given, and otherwise asks the view model to open its history.
 */
package com.exercise.setlog.ui.screens

import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.SessionExerciseWithDetails
import com.exercise.setlog.ui.viewmodel.SetLogViewModel

class OpenExerciseAction(
    private val onOpenExercise: ((ExerciseEntity) -> Unit)?,
    private val ex: SessionExerciseWithDetails,
    private val viewModel: SetLogViewModel,
) : () -> Unit {
    override fun invoke() {
        if (onOpenExercise != null) onOpenExercise(ex.exercise)
        else viewModel.openExerciseHistory(ex.exercise)
    }
}
