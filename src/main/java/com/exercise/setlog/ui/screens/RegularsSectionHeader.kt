/*
 * Renders the header for the regulars that are not at the current gym. Its label depends on
 * whether an at-gym section exists.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.exercise.setlog.domain.ExerciseSearchResult

class RegularsSectionHeader(
    private val atGymRegulars: List<ExerciseSearchResult>,
    private val otherRegulars: List<ExerciseSearchResult>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Only otherRegulars is counted, while atGymRegulars decides just the label.
        SearchSectionHeader(
            label = if (atGymRegulars.isNotEmpty()) "OTHER GYMS" else "YOUR REGULARS",
            count = otherRegulars.size,
        )
    }
}
