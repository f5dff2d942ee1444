/*
 * Room relation that loads one workout session row together with every session-exercise row whose
 * sessionId equals the session's id.
 */
package com.exercise.setlog.data.model

import androidx.room.Embedded
import androidx.room.Relation

data class WorkoutSessionWithDetails(
    @Embedded val session: WorkoutSessionEntity,
    @Relation(entity = SessionExerciseEntity::class, parentColumn = "id", entityColumn = "sessionId")
    val exercises: List<SessionExerciseWithDetails>,
) {
    /**
     * This list is sorted again on every read, by sortOrder.
     */
    val orderedExercises: List<SessionExerciseWithDetails>
        get() = exercises.sortedBy { it.sessionExercise.sortOrder }
}
