/*
 * Turns a logged session into a new workout routine, with one item per exercise in session order,
 * then shows a confirmation notice.
 */
package com.exercise.setlog.ui.viewmodel

import com.exercise.setlog.data.model.RoutineItemEntity
import com.exercise.setlog.data.model.RoutineKind
import com.exercise.setlog.data.model.WorkoutSessionWithDetails
import com.exercise.setlog.data.repository.saveRoutineEntity

internal suspend fun SetLogViewModel.saveSessionAsRoutineCopy(details: WorkoutSessionWithDetails, trimmed: String) {
    val items = details.orderedExercises.mapIndexed { i, v ->
        val last = v.orderedSets.lastOrNull()
        RoutineItemEntity(
            routineId = "",
            sortOrder = i,
            exerciseId = v.exercise.id,
            targetSets = v.sets.size.takeIf { it > 0 },
            targetReps = last?.reps,
            targetWeightLbs = last?.rawWeightLbs
        )
    }
    // A null existingId means a new routine is saved; the schedule and cardio targets are left
    // unset.
    repo.saveRoutineEntity(existingId = null, name = trimmed, kind = RoutineKind.WORKOUT,
        scheduledDaysMask = 0, targetPerWeek = 0, targetDistanceMiles = null,
        targetDurationMinutes = null, targetPaceSecondsPerMile = null, items = items)
    showNotice("Saved routine \"$trimmed\"")
}
