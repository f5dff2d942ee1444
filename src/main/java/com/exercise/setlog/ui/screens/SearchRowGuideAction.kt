/*
 * Binds one search result to a guide callback as a click action that passes the result's exercise.
 */
package com.exercise.setlog.ui.screens

import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.domain.ExerciseSearchResult

internal class SearchRowGuideAction(
    private val guide: (ExerciseEntity) -> Unit,
    private val item: ExerciseSearchResult,
) : () -> Unit {
    override fun invoke() {
        guide(item.exercise)
    }
}
