/*
 * Room relation result that pairs a session-exercise row with its exercise and its set entries.
 */
package com.exercise.setlog.data.model

import androidx.room.Embedded
import androidx.room.Relation

data class SessionExerciseWithDetails(
    @Embedded val sessionExercise: SessionExerciseEntity,
    @Relation(parentColumn = "exerciseId", entityColumn = "id")
    val exercise: ExerciseEntity,
    @Relation(parentColumn = "id", entityColumn = "sessionExerciseId")
    val sets: List<SetEntryEntity>
) {
    /**
     * Builds a new list sorted by setIndex on every access and leaves sets unchanged.
     */
    val orderedSets: List<SetEntryEntity>
        get() = sets.sortedBy { it.setIndex }
}
