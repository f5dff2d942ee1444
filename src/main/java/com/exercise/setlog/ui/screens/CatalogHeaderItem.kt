/*
 * Renders the catalog section header in a lazy list, labelled ALL EXERCISES and showing how many
 * catalog results remain.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.exercise.setlog.domain.ExerciseSearchResult

internal class CatalogHeaderItem(
    private val catalogRemaining: List<ExerciseSearchResult>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SearchSectionHeader("ALL EXERCISES", catalogRemaining.size)
    }
}
