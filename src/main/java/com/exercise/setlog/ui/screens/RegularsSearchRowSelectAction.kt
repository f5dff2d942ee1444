/*
 * Wraps a selection callback and one search result into a no-argument action; calling it passes
 * the result's exercise to onSelectExisting.
 */
package com.exercise.setlog.ui.screens

import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.domain.ExerciseSearchResult

/**
 * Same as SearchRowSelectAction: passes item.exercise to onSelectExisting.
 */
internal class RegularsSearchRowSelectAction(
    private val onSelectExisting: (ExerciseEntity) -> Unit,
    private val item: ExerciseSearchResult,
) : () -> Unit {
    override fun invoke() {
        onSelectExisting(item.exercise)
    }
}
