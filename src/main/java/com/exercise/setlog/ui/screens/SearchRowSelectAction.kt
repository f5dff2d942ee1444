/*
 * Binds one search result to the select callback as a no-argument click action that passes the
 * result's exercise.
 */
package com.exercise.setlog.ui.screens

import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.domain.ExerciseSearchResult

internal class SearchRowSelectAction(
    private val onSelectExisting: (ExerciseEntity) -> Unit,
    private val item: ExerciseSearchResult,
) : () -> Unit {
    override fun invoke() {
        onSelectExisting(item.exercise)
    }
}
