package com.exercise.setlog.ui.viewmodel

import com.exercise.setlog.data.model.RoutineEntity
import com.exercise.setlog.data.model.RoutineItemEntity
import com.exercise.setlog.data.model.RoutineKind
import com.exercise.setlog.data.model.WorkoutSessionWithDetails
import com.exercise.setlog.data.repository.saveRoutineEntity

/**
 * Creates a routine listing every exercise in [details] in session order, then selects it for Home.
 */
suspend fun SetLogViewModel.createRoutineFromSessionSuspend(
    details: WorkoutSessionWithDetails,
    routineName: String,
    onSaved: (RoutineEntity) -> Unit
) {
    // Each sortOrder is the exercise's 0-based session position; routineId stays empty here and
    // saveRoutineEntity gives the items the new routine's id.
    val items = details.orderedExercises
        .mapIndexed { index, orderedExercise ->
            RoutineItemEntity(
                routineId = "",
                sortOrder = index,
                exerciseId = orderedExercise.exercise.id
            )
        }
    // Routines made this way start with no scheduled days and no weekly target.
    val saved = repo.saveRoutineEntity(
        existingId = null,
        name = routineName,
        kind = RoutineKind.WORKOUT,
        scheduledDaysMask = 0,
        targetPerWeek = 0,
        targetDistanceMiles = null,
        targetDurationMinutes = null,
        targetPaceSecondsPerMile = null,
        items = items
    )
    // Selection uses the id returned by saveRoutineEntity.
    _homeRoutineSelection.value = HomeRoutineSelection.Specific(saved.id)
    onSaved(saved)
}
