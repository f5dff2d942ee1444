/*
 * Renders one search result row in a lazy list, chosen by index from items. The row gets its usage
 * stat from usageStats and a done-today flag from membership in doneTodayExerciseIds, both looked
 * up by the exercise id. Its click callbacks are action objects bound to that row's result.
 */
package com.exercise.setlog.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.exercise.setlog.data.model.ExerciseEntity
import com.exercise.setlog.data.model.ExerciseUsageStat
import com.exercise.setlog.domain.ExerciseSearchResult

internal class ExerciseSearchRowItem(
    private val items: List<ExerciseSearchResult>,
    private val usageStats: Map<String, ExerciseUsageStat>,
    private val doneTodayExerciseIds: Set<String>,
    private val showExploreChevron: Boolean,
    private val onSelectExisting: (ExerciseEntity) -> Unit,
    private val onOpenGuide: ((ExerciseEntity) -> Unit)?,
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        val result = items.get(i)
        // A divider goes above every row except index 0, so rows are separated by exactly one line
        // and none sits above the first.
        if (i > 0) SearchRowDivider()
        // The usage stat is null when the id has no entry, and the guide callback stays null when
        // no onOpenGuide handler is given.
        ExerciseSearchRow(
            result = result,
            usageStat = usageStats.get(result.exercise.id),
            doneToday = result.exercise.id in doneTodayExerciseIds,
            showChevron = showExploreChevron,
            onClick = SearchRowSelectAction(onSelectExisting, result),
            onGuideClick = onOpenGuide?.let { guide -> SearchRowGuideAction(guide, result) },
        )
    }
}
