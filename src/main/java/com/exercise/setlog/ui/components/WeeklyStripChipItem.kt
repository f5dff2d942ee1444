/*
 * Produces an index-based lazy-list item lambda that draws one chip from items, as a goal chip or
 * a summary chip.
 */
package com.exercise.setlog.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.exercise.setlog.domain.WeeklyStripChip

/**
 * A chip shows as selected when its id equals selectedChipId, and index must lie within items.
 */
private fun WeeklyStripChipItem(
    items: List<WeeklyStripChip>,
    selectedChipId: String?,
    onToggleChipFilter: (WeeklyStripChip) -> Unit,
    onOpenGoals: () -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val chip = items[index]
    val goal = chip.goalProgress
    val isSelected = chip.id == selectedChipId
    if (goal != null) {
        // Chips with goalProgress get a goal chip, where a tap toggles the filter and a long press
        // opens goals.
        WeeklyGoalChip(
            progress = goal,
            selected = isSelected,
            onClick = { onToggleChipFilter(chip) },
            onLongClick = onOpenGoals,
        )
    } else {
        // Chips without it get a summary chip with the same handlers.
        PassiveSummaryChip(
            chip = chip,
            selected = isSelected,
            onClick = { onToggleChipFilter(chip) },
            onLongClick = onOpenGoals,
        )
    }
}
