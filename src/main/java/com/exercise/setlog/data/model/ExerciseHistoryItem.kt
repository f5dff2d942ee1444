/*
 * Bundles one session, its exercise entry and that entry's sets.
 */
package com.exercise.setlog.data.model

data class ExerciseHistoryItem(
    val session: WorkoutSessionEntity,
    val sessionExercise: SessionExerciseEntity,
    val sets: List<SetEntryEntity>
)
