/*
 * Adapts a search result into a no-argument Function0 that, when invoked, passes the result's
 * exercise to guide.
 */
package com.exercise.setlog.ui.screens

import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.domain.ExerciseSearchResult

class GuideExerciseAction(
    private val guide: (ExerciseEntity) -> Unit,
    private val item: ExerciseSearchResult,
) : Function0<Unit> {
    override operator fun invoke() {
        guide(item.exercise)
    }
}
