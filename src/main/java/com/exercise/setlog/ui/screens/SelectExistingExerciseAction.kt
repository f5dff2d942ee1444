/*
 * Adapts a search result into a no-argument Function0 that, when invoked, hands the result's
 * exercise to onSelectExisting.
 */
package com.exercise.setlog.ui.screens

import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.domain.ExerciseSearchResult

class SelectExistingExerciseAction(
    private val onSelectExisting: (ExerciseEntity) -> Unit,
    private val item: ExerciseSearchResult,
) : Function0<Unit> {
    override operator fun invoke() {
        onSelectExisting(item.exercise)
    }
}
