package com.exercise.setlog.data.model

data class SessionExerciseWithDetails(
    val sessionExercise: SessionExerciseEntity,
    val exercise: ExerciseEntity,
    val sets: List<SetEntryEntity>
) {
    /**
     * Sorted anew on each read; entries with equal setIndex keep their list order.
     */
    val orderedSets: List<SetEntryEntity>
        get() = sets.sortedBy { it.setIndex }
}
