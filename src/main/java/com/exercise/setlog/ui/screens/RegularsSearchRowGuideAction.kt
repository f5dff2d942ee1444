/*
 * Wraps a guide callback and one search result into a no-argument action; calling it passes the
 * result's exercise to the guide.
 */
package com.exercise.setlog.ui.screens

import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.domain.ExerciseSearchResult

/**
 * Same as SearchRowGuideAction: passes item.exercise to guide.
 */
internal class RegularsSearchRowGuideAction(
    private val guide: (ExerciseEntity) -> Unit,
    private val item: ExerciseSearchResult,
) : () -> Unit {
    override fun invoke() {
        guide(item.exercise)
    }
}
