/*
 * No-argument callback that tells the view model to select the existing session exercise whose id
 * exDetails holds.
 */
package com.exercise.setlog.ui.screens

import com.exercise.setlog.data.model.SessionExerciseWithDetails
import com.exercise.setlog.ui.viewmodel.SetLogViewModel

internal class SelectSessionExerciseAction(private val viewModel: SetLogViewModel, private val exDetails: SessionExerciseWithDetails) : Function0<Unit> {
    override fun invoke() {
        viewModel.selectExistingSessionExercise(exDetails.sessionExercise.id)
    }
}
