package com.exercise.setlog.ui.screens

import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.domain.ExerciseSearchResult

/**
 * Same as SelectExistingAction: passes item.exercise to onSelectExisting.
 */
internal class SelectExistingActionB(
    private val onSelectExisting: (ExerciseEntity) -> Unit,
    private val item: ExerciseSearchResult,
) : () -> Unit {
    override fun invoke() {
        onSelectExisting(item.exercise)
    }
}
