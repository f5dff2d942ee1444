package com.exercise.setlog.data.model

data class WorkoutSessionWithDetails(
    val session: WorkoutSessionEntity,
    val exercises: List<SessionExerciseWithDetails>,
) {
    /**
     * sortedBy is stable, so exercises sharing a sortOrder keep their order from exercises; the
     * stored list itself is left as is.
     */
    fun getOrderedExercises(): List<SessionExerciseWithDetails> = exercises.sortedBy { it.sessionExercise.sortOrder }
}
