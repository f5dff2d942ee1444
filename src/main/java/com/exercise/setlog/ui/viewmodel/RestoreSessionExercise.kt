package com.exercise.setlog.ui.viewmodel

import com.exercise.setlog.data.model.SessionExerciseWithDetails

/** Re-insert a workout exercise removed from the session and select it again. */
suspend fun SetLogViewModel.restoreSessionExercise(
    details: SessionExerciseWithDetails,
    sessionExerciseId: String
) {
    repo.restoreSessionExerciseWithDetails(details)
    // Selection is set only after the repository restore completes.
    _selectedSessionExerciseId.value = sessionExerciseId
}
