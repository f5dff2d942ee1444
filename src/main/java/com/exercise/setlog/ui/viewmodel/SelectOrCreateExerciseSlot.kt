/*
 * Makes sure an exercise is in the given session, then marks that session entry as the selected
 * one.
 */
package com.exercise.setlog.ui.viewmodel

import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.ExerciseType
import com.exercise.setlog.data.model.WorkoutSessionEntity

internal suspend fun SetLogViewModel.selectOrCreateExerciseSlot(existingExercise: ExerciseEntity?, name: String, type: ExerciseType, session: WorkoutSessionEntity, routineItemId: String?) {
    // Only when no existing exercise is passed is one created or fetched by name and type, seeded
    // with the global default rest seconds.
    val ex = existingExercise ?: run {
        val defaultRest = prefs.timerPrefs.value.globalDefaultRestSeconds
        repo.createOrGetExercise(name, type, defaultRest)
    }
    val se = repo.addOrSelectExerciseInSession(
        sessionId = session.id,
        exerciseId = ex.id,
        routineItemId = routineItemId
    )
    _selectedSessionExerciseId.value = se.id
}
